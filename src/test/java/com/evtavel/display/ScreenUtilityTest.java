/*
 * Tests ScreenUtility's pixel measures and MainActivity's phone/tablet split. Each test sets
 * screen size, orientation and density through Robolectric qualifiers, launches the activity and
 * checks the results in pixels.
 */
package com.evtavel.display;

import static com.evtavel.MainActivityTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evtavel.MainActivity;
import com.evtavel.enums.DeviceClassification;
import com.evtavel.enums.PageOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilityTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void deviceIsTabletFrom640Dp() {
        MainActivity activity = launch();
        assertEquals(DeviceClassification.DEVICE_PHONE,
                activity.getDeviceClassification(ScreenUtility.getMinimumScreenWidthDp(activity)));
        assertEquals(DeviceClassification.DEVICE_PHONE, activity.getDeviceClassification(639.5f));
        // The threshold is 640 dp inclusive: 639.5 is still a phone. The 360 dp wide test screen
        // is therefore a phone too.
        assertEquals(DeviceClassification.DEVICE_TABLET, activity.getDeviceClassification(640f));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void dimensionsForOrientationOnPortraitScreen() {
        // With a hardware menu key no soft navigation bar is counted.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        MainActivity activity = launch();
        // At mdpi the density is 1, so 360×640 dp is 360×640 px. With a menu key, landscape just
        // swaps the two.
        assertArrayEquals(new int[] {360, 640}, ScreenUtility.getDimensions(activity, PageOrientation.Portrait));
        assertArrayEquals(new int[] {640, 360}, ScreenUtility.getDimensions(activity, PageOrientation.Landscape));

        // Without hardware keys the 48 px bar moves from one axis to the other.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        // Landscape with the bar gives 640 + 48 = 688 wide and 360 - 48 = 312 high.
        assertArrayEquals(new int[] {688, 312}, ScreenUtility.getDimensions(activity, PageOrientation.Landscape));
        assertArrayEquals(new int[] {640, 360},
                ScreenUtility.getDimensionsWithoutSoftNavigationBar(activity, PageOrientation.Landscape));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void dimensionsForOrientationOnLandscapeScreen() {
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        MainActivity activity = launch();
        // At xhdpi the density is 2, so 640×360 dp is 1280×720 px.
        assertArrayEquals(new int[] {1280, 720}, ScreenUtility.getDimensions(activity, PageOrientation.Landscape));
        // The 48 dp bar is 96 px here: portrait is 720 + 96 = 816 wide and 1280 - 96 = 1184 high.
        assertArrayEquals(new int[] {816, 1184}, ScreenUtility.getDimensions(activity, PageOrientation.Portrait));
        assertArrayEquals(new int[] {720, 1280},
                ScreenUtility.getDimensionsWithoutSoftNavigationBar(activity, PageOrientation.Portrait));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-port-xhdpi")
    public void plainMeasuresFollowDisplayAndConfiguration() {
        MainActivity activity = launch();
        // 400×700 dp at density 2 gives 800×1400 px, and the minimum width is the smaller side,
        // 400 dp.
        assertArrayEquals(new int[] {800, 1400}, ScreenUtility.getDimensions(activity));
        assertEquals(2.0f, ScreenUtility.getDensity(activity), 0f);
        assertEquals(400f, ScreenUtility.getMinimumScreenWidthDp(activity), 0f);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void realDimensionStringPutsLargerSideFirst() {
        // The larger side comes first whatever the orientation, so portrait and landscape launches
        // both give 640_360.
        assertEquals("640_360", ScreenUtility.getRealDimensionString(launch()));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("640_360", ScreenUtility.getRealDimensionString(launch()));
    }
}
