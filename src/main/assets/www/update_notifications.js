document.addEventListener('deviceready', function () {
    if (typeof window.onUpdateNotification === 'function') {
        window.onUpdateNotification();
    }
});
