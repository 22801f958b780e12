document.addEventListener('click', function (event) {
    var link = event.target.closest ? event.target.closest('a[target="_blank"]') : null;
    if (link) {
        event.preventDefault();
        window.location.href = link.href;
    }
});
