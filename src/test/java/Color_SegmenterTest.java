/*
 * Tests the Color_Segmenter plugin by starting it the way ImageJ does and driving its window from
 * the test thread. One ImageJ instance serves the whole class. Each test shows small RGB images so
 * that they become current, starts the plugin, and changes sliders, check boxes and buttons on the
 * event dispatch thread. It then reads the pixels of the newest image window. After each test,
 * closeAll disposes the plugin window and every image, so the next test starts with nothing open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.MessageDialog;
import ij.gui.MultiLineLabel;
import ij.gui.PointRoi;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test makes its own image current in ImageJ, starts the plugin as ImageJ does and drives the
 * window's controls as a user does.
 */
public class Color_SegmenterTest {

    /**
     * Packed as 0xRRGGBB: RED is (200, 30, 30), BLUE is (20, 40, 220) and GREY is (128, 128, 128);
     * the expected pixels below follow from these channel values.
     */
    static final int RED = 0xc81e1e, BLUE = 0x1428dc, GREY = 0x808080;

    Color_Segmenter window;

    @BeforeClass
    public static void startImageJ() {
        // NO_SHOW keeps ImageJ's main window hidden, while image windows still register with
        // WindowManager.
        new ImageJ(ImageJ.NO_SHOW);
    }

    @After
    public void closeAll() {
        if (window != null) {
            window.dispose();
        }
        // getIDList gives null when no image is open, hence the empty array.
        int[] ids = WindowManager.getIDList();
        for (int id : ids == null ? new int[0] : ids) {
            ImagePlus imp = WindowManager.getImage(id);
            // With changes cleared, close does not stop to ask about saving.
            imp.changes = false;
            imp.close();
        }
    }

    @Test
    public void opensOverTheCurrentImageAndUnchecksAbsentChannels() throws Exception {
        // None of these pixels has any blue, but green is present, so only the blue box should
        // start unchecked.
        show("reds", 0xc8c800, 0xc81e00, 0xc8c800);
        start();
        assertTrue(window.isVisible());
        assertEquals("Image: reds", find(JLabel.class).get(0).getText());
        assertTrue(button(JCheckBox.class, "filter red").isSelected());
        assertTrue(button(JCheckBox.class, "filter green").isSelected());
        assertFalse(button(JCheckBox.class, "filter blue").isSelected());
        // Six channel bounds plus the ratio slider.
        assertEquals(7, find(JSlider.class).size());
    }

    @Test
    public void withNoImageImageJSaysSo() throws Exception {
        // Runs the plugin on its own thread so that the test thread stays free to find and close
        // ImageJ's message.
        new Thread(new Runnable() {
            public void run() {
                try {
                    IJ.runPlugIn("Color_Segmenter", "");
                } catch (RuntimeException canceled) {
                    // ImageJ's own command thread ends the same way after its message
                }
            }
        }).start();
        assertEquals("There are no images open", closeMessage());
    }

    @Test
    public void channelBoundsFilterThePreviewAndPullTheOtherBound() throws Exception {
        ImagePlus imp = show("mixed", RED, BLUE, GREY);
        start();
        set(0, 100);
        ImagePlus preview = newest();
        assertNotSame(imp, preview);
        assertPixels(preview, 1, RED, 0, GREY);
        set(1, 150);
        assertPixels(preview, 1, 0, 0, GREY);
        set(0, 180); // red min past its max
        assertEquals(180, slider(1).getValue());
        set(1, 120); // and red max below its min
        assertEquals(120, slider(0).getValue());
        // Both red bounds are now 120, and the panel shows that red level.
        assertEquals(new Color(120, 0, 0), find(JPanel.class).get(1).getBackground());
        // The source image keeps its pixels; only the preview is filtered.
        assertPixels(imp, 1, RED, BLUE, GREY);
    }

    @Test
    public void ratioFilterBlackensUnevenChannelsOfTheCheckedBoxes() throws Exception {
        show("ratios", RED, GREY);
        start();
        set(6, 2);
        ImagePlus preview = newest();
        assertPixels(preview, 1, 0, GREY);
        click(button(JCheckBox.class, "filter red")); // only green/blue is compared now
        // Green and blue of RED are 30 and 30, so RED passes once red is left out.
        assertPixels(preview, 1, RED, GREY);
    }

    @Test
    public void runFiltersEverySliceOfACopy() throws Exception {
        ImageStack stack = new ImageStack(2, 1);
        stack.addSlice(new ColorProcessor(2, 1, new int[] {RED, BLUE}));
        stack.addSlice(new ColorProcessor(2, 1, new int[] {BLUE, RED}));
        stack.addSlice(new ColorProcessor(2, 1, new int[] {RED, RED}));
        ImagePlus imp = show(new ImagePlus("stack", stack));
        start();
        set(0, 100);
        ImagePlus preview = newest();
        // The preview holds only one slice, while Run must filter all three.
        assertEquals(1, preview.getStackSize());
        click(button(JButton.class, "Run"));
        ImagePlus result = newest();
        assertNotSame(preview, result);
        assertEquals(3, result.getStackSize());
        assertPixels(result, 1, RED, 0);
        assertPixels(result, 2, 0, RED);
        assertPixels(result, 3, RED, RED);
        assertPixels(imp, 1, RED, BLUE);
        assertPixels(imp, 2, BLUE, RED);
    }

    @Test
    public void getColorsFromPointsSetsTheSliders() throws Exception {
        // In this 4×2 image, point (3,0) is index 3 (RED) and point (1,1) is index 5 (BLUE).
        int[] twoRows = {GREY, GREY, GREY, RED, GREY, BLUE, GREY, GREY};
        ImagePlus imp = new ImagePlus("points", new ColorProcessor(4, 2, twoRows));
        // The points are given in pixels, so a calibrated width must not move them.
        imp.getCalibration().pixelWidth = 0.5; // pixels that are not square
        show(imp);
        IJ.run(imp, "Measure", ""); // the user's own earlier measurement, no point of this one
        start();
        imp.setRoi(new PointRoi(new int[] {3, 1}, new int[] {0, 1}, 2));
        click(button(JButton.class, "Get Colors from Points"));
        // Min and max of each channel over RED and BLUE: red 20..200, green 30..40, blue 30..220.
        int[] fromPoints = {20, 200, 30, 40, 30, 220}; // min and max of red, green, blue
        assertArrayEquals(fromPoints, sliderValues());
        assertNotNull(WindowManager.getWindow("Results")); // with the user's measurement

        imp.deleteRoi();
        final AbstractButton get = button(JButton.class, "Get Colors from Points");
        // invokeLater rather than invokeAndWait, because the click opens a message, and the test
        // thread has to be free to close it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                get.doClick();
            }
        });
        assertTrue(closeMessage().startsWith("No point selections found"));
        waitForEdt(); // lets the click finish
        assertArrayEquals(fromPoints, sliderValues());
    }

    @Test
    public void refreshImageRetargetsTheWindow() throws Exception {
        show("first", RED, RED);
        start();
        set(0, 50);
        // The preview is made active here, so that showing the second image below takes focus from
        // it.
        ImagePlus firstPreview = show(newest()); // its window opens last
        show("second", BLUE, RED, GREY);
        JMenuItem refresh = window.getJMenuBar().getMenu(0).getItem(0);
        assertEquals("Refresh Image", refresh.getText());
        click(refresh);
        assertEquals("Image: second", find(JLabel.class).get(0).getText());
        assertFalse(firstPreview.isVisible());
        set(0, 100);
        click(button(JButton.class, "Run"));
        // Red min 100 on the second image blackens only BLUE.
        assertPixels(newest(), 1, 0, RED, GREY);
    }

    /** A one-row RGB image with the given pixels, shown so that it becomes current. */
    static ImagePlus show(String title, int... pixels) throws Exception {
        return show(new ImagePlus(title, new ColorProcessor(pixels.length, 1, pixels.clone())));
    }

    /** Waits until the image's window is active, as after a user's click on it. */
    static ImagePlus show(ImagePlus imp) throws Exception {
        imp.show();
        // Polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !imp.getWindow().isActive(); i++) {
            Thread.sleep(20);
        }
        waitForEdt();
        assertEquals(imp, WindowManager.getCurrentImage());
        return imp;
    }

    /** The preview, or the image that Run opened: the last window opened. */
    static ImagePlus newest() {
        int[] ids = WindowManager.getIDList();
        // Takes the last entry of the ID list as the latest window; it throws if no image is open.
        return WindowManager.getImage(ids[ids.length - 1]);
    }

    void start() {
        // runPlugIn returns the plugin instance, which here is the window itself.
        window = (Color_Segmenter) IJ.runPlugIn("Color_Segmenter", "");
    }

    <T extends Component> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(window.getContentPane(), type, found);
        return found;
    }

    /**
     * Depth-first and in component order, so the slider indexes used by slider() depend on the
     * layout order.
     */
    static <T extends Component> void collect(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    /** red min, red max, green min, green max, blue min, blue max, ratio */
    JSlider slider(int index) {
        return find(JSlider.class).get(index);
    }

    <T extends AbstractButton> T button(Class<T> type, String text) {
        for (T b : find(type)) {
            // The text must match exactly; a missing control fails the test with its name.
            if (b.getText().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no control " + text);
    }

    static void onEdt(Runnable r) throws Exception {
        // Blocks until r has run on the event dispatch thread, so the assertions that follow see
        // its effects.
        SwingUtilities.invokeAndWait(r);
    }

    static void waitForEdt() throws Exception {
        // An empty task queued behind pending events returns only after those events are handled.
        onEdt(new Runnable() {
            public void run() {
            }
        });
    }

    void set(final int slider, final int value) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // setValue fires the slider's change listeners, as a user's drag does.
                slider(slider).setValue(value);
            }
        });
    }

    static void click(final AbstractButton b) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    static void assertPixels(ImagePlus imp, int slice, int... expected) {
        // Works on a copy, so the image's own pixels stay as they are.
        int[] p = ((int[]) imp.getStack().getPixels(slice)).clone();
        for (int i = 0; i < p.length; i++) {
            // Drops the top byte, which may hold alpha (0xffc81e1e becomes 0xc81e1e), so that the
            // comparison matches the plain 0xRRGGBB constants.
            p[i] &= 0xffffff;
        }
        assertArrayEquals(expected, p);
    }

    int[] sliderValues() {
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            v[i] = slider(i).getValue();
        }
        return v;
    }

    /** Waits for ImageJ's message dialog, closes it and returns its text. */
    static String closeMessage() throws Exception {
        // Polls for up to 100 × 100 ms = 10 s.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof MessageDialog && w.isVisible()) {
                    List<MultiLineLabel> labels = new ArrayList<MultiLineLabel>();
                    collect(w, MultiLineLabel.class, labels);
                    MultiLineLabel label = labels.get(0);
                    // The label keeps its text in a private array of lines, which is read by
                    // reflection and joined with spaces.
                    java.lang.reflect.Field lines = MultiLineLabel.class.getDeclaredField("lines");
                    lines.setAccessible(true);
                    w.dispose();
                    return String.join(" ", (String[]) lines.get(label));
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message shown");
    }
}
