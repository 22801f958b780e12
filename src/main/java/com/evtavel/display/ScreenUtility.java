package com.evtavel.display;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.evtavel.MainActivity;
import com.evtavel.enums.PageOrientation;

/**
 * Utility class for screen
 *
 */
public class ScreenUtility {

    /**
     * Get the dimensions of the screen for the specified page orientation
     * @param Context
     * @param PageOrientation
     * @return int[] in order width, height
     */
    public static int[] getDimensions(final Context context, final PageOrientation pageOrientation){
        // Callers must pass a MainActivity, or the cast throws ClassCastException.
        final MainActivity activity = (MainActivity)context;

        final Display display = activity.getWindowManager().getDefaultDisplay();

        // This refills the Resources' own DisplayMetrics from the default display, so every read
        // below reflects the current window size, not a stale or real size.
        display.getMetrics(context.getResources().getDisplayMetrics());

        int navigationBarHeight = 0;

        // The bar is only subtracted when the device has neither a permanent menu key nor a back
        // key. Otherwise the height stays 0.
        if(hasSoftNavigationBar(activity)){
            navigationBarHeight = getNavigationBarSize(context, pageOrientation);
        }

        int width,height;

        if (pageOrientation.equals(PageOrientation.Portrait)){
            //Guess that the greatest number represents the portrait screen
            if(context.getResources().getDisplayMetrics().heightPixels>context.getResources().getDisplayMetrics().widthPixels){
                height = context.getResources().getDisplayMetrics().heightPixels;
                width = context.getResources().getDisplayMetrics().widthPixels;
            }else{
                // Metrics are swapped when they do not match the requested orientation, and the
                // bar height moves from one axis to the other. For example, 1080x1794 with a 126
                // bar gives height 954 and width 1920.
                height = context.getResources().getDisplayMetrics().widthPixels-navigationBarHeight;
                width = context.getResources().getDisplayMetrics().heightPixels+navigationBarHeight;
            }

        }else{ //Landscape
            //Guess that the smallest number represents the landscape height
            if(context.getResources().getDisplayMetrics().widthPixels>context.getResources().getDisplayMetrics().heightPixels){
                height = context.getResources().getDisplayMetrics().heightPixels;
                width = context.getResources().getDisplayMetrics().widthPixels;
            }else{
                height = context.getResources().getDisplayMetrics().widthPixels-navigationBarHeight;
                width = context.getResources().getDisplayMetrics().heightPixels+navigationBarHeight;

            }

        }
        final int[] result = new int[2];
        result[0] = width;
        result[1] = height;

        return result;
    }

    /**
     * Get the dimensions of the screen for the specified page orientation
     * @param Context
     * @param PageOrientation
     * @return int[] in order width, height
     */
    public static int[] getDimensionsWithoutSoftNavigationBar(final Context context, final PageOrientation pageOrientation){
        final MainActivity activity = (MainActivity)context;

        final Display display = activity.getWindowManager().getDefaultDisplay();

        display.getMetrics(context.getResources().getDisplayMetrics());

        // This stays 0, so the swaps below only exchange width and height. Nothing is added or
        // subtracted.
        int navigationBarHeight = 0;

        int width,height;

        if (pageOrientation.equals(PageOrientation.Portrait)){
            //Guess that the greatest number represents the portrait screen
            if(context.getResources().getDisplayMetrics().heightPixels>context.getResources().getDisplayMetrics().widthPixels){
                height = context.getResources().getDisplayMetrics().heightPixels;
                width = context.getResources().getDisplayMetrics().widthPixels;
            }else{
                height = context.getResources().getDisplayMetrics().widthPixels-navigationBarHeight;
                width = context.getResources().getDisplayMetrics().heightPixels+navigationBarHeight;
            }

        }else{ //Landscape
            //Guess that the smallest number represents the landscape height
            if(context.getResources().getDisplayMetrics().widthPixels>context.getResources().getDisplayMetrics().heightPixels){
                height = context.getResources().getDisplayMetrics().heightPixels;
                width = context.getResources().getDisplayMetrics().widthPixels;
            }else{
                height = context.getResources().getDisplayMetrics().widthPixels-navigationBarHeight;
                width = context.getResources().getDisplayMetrics().heightPixels+navigationBarHeight;

            }

        }
        final int[] result = new int[2];
        result[0] = width;
        result[1] = height;

        return result;
    }

    /**
     * Get the dimensions of the screen
     * @param Context
     * @return int[] in order width, height
     */
    public static int[] getDimensions(final Context context){
        final MainActivity activity = (MainActivity)context;

        final Display display = activity.getWindowManager().getDefaultDisplay();

        display.getMetrics(context.getResources().getDisplayMetrics());

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;

        return new int[]{width, height};
    }

    /**
     * Get the screen density
     * @param Context
     * @return float the screen density
     */
    public static float getDensity(final Context context){
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Get the real dimensions of the screen
     * @param Context
     * @return int[] in order width, height
     */
    private static int[] getRealDimensions(final Context context){
        // This uses the system service, so unlike the other methods any Context works here.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        // getRealMetrics gives the full display size, including system bars. It fills metrics of
        // its own, so the Resources' shared DisplayMetrics keep the window size.
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        int width = realMetrics.widthPixels;

        int height = realMetrics.heightPixels;


        return new int[]{width, height};
    }

    /**
     * Get the real dimensions of the screen in a string in the format ImageWidth_ImageHeight
     * @param Context
     * @return String in order ImageWidth_ImageHeight
     */
    public static String getRealDimensionString(final Context context){

        int result[] = getRealDimensions(context);
        // The larger side always comes first, whatever the rotation. For example, 1080x1920 gives
        // "1920_1080". Equal sides take the else branch and give the same string.
        if (result[0]>result[1]){
            return result[0]+"_"+result[1];
        }else{
            return result[1]+"_"+result[0];
        }
    }

    /**
     * Get the size of the soft navigation bar
     * @param Context
     * @param PageOrientation
     * @return int
     */
    private static int getNavigationBarSize(final Context context, PageOrientation pageOrientation) {
        final MainActivity activity = (MainActivity)context;
        int result = 0;

        if(hasSoftNavigationBar(activity)){
            int resourceId = 0;

            // The landscape-specific dimen is tried first. getIdentifier returns 0 when a name is
            // missing, which triggers the fallback below.
            if (pageOrientation.equals(PageOrientation.Landscape)){
                resourceId = context.getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            }

            if(resourceId <= 0){
                resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            }
            // If neither dimen exists, the size stays 0 instead of failing.
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Check whether the device has a soft navigation bar
     * @param Context
     * @return boolean if soft navigation bar present
     */
    private static boolean hasSoftNavigationBar(final Context context){

        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // This is true only when both keys are absent. One hardware key is enough to report no
        // soft bar.
        if(!hasMenuKey && !hasBackKey){
            // The device does not have  menu or a back key
            return true;
        }

        return false;

    }

    /**
     * Get the minimum screen width in Dp
     * @param Context
     * @return float in DP
     */
    public static float getMinimumScreenWidthDp(final Context context){
        // The int dp value is widened to float. It comes from the configuration, not from
        // DisplayMetrics.
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }
}
