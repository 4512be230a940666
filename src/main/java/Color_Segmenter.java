import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.filter.Analyzer;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * Swing window that keeps only the pixels whose red, green and blue values lie inside slider-set
 * bounds, with an optional check on the ratios between channels. It works on the image that ImageJ
 * reports as current when the window opens.
 */
public class Color_Segmenter extends javax.swing.JFrame implements ij.plugin.PlugIn {
    
    /**
     * Only ever read. Every filtering run works on a copy of it.
     */
    private ImagePlus imp; // original image
    /**
     * Window in which filtered results of the current slice are shown as the sliders move.
     */
    private ImagePlus previewImp; // preview image
    
    // setup GUI components
    private javax.swing.JPanel mainPanel;
    private javax.swing.JLabel labelImageName;
    private javax.swing.JLabel labelColorRatio;
    private javax.swing.JSlider redMinSlider;
    private javax.swing.JSlider redMaxSlider;
    private javax.swing.JSlider greenMinSlider;
    private javax.swing.JSlider greenMaxSlider;
    private javax.swing.JSlider blueMinSlider;
    private javax.swing.JSlider blueMaxSlider;
    private javax.swing.JSlider ratioSlider;
    private javax.swing.JPanel redMinPanel;
    private javax.swing.JPanel redMaxPanel;
    private javax.swing.JPanel greenMinPanel;
    private javax.swing.JPanel greenMaxPanel;
    private javax.swing.JPanel blueMinPanel;
    private javax.swing.JPanel blueMaxPanel;
    private javax.swing.JCheckBox redCheck;
    private javax.swing.JCheckBox blueCheck;
    private javax.swing.JCheckBox greenCheck;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenu menu;
    private javax.swing.JMenuItem refreshImageMI;
    
    /**
     * Order matters. The components must exist before refreshImage writes the image name into its
     * label. imp must be set before updateCheckBoxes reads pixels. The colour panels must exist
     * before updatePanelColors paints them.
     */
    public Color_Segmenter() {
        
        initComponents();
        
        refreshImage();
        
        updatePanelColors();
        
        updateCheckBoxes();
        
        add(mainPanel);
        
        setSize(700,625);
        
    }
    
    /**
     * This is to check which colors are used in the image and uncheck the
     * ratio filter boxes of those colors that are not present in the image.
     */
    private void updateCheckBoxes() {
        // first we have to figure out whether or not there is color in the image
        
        int stackSize = imp.getStackSize();
        ImagePlus duplicate = imp.duplicate();
        duplicate.getProcessor();
        boolean red = false, green = false, blue = false;
        
        for (int slice = 1; slice <= stackSize; slice++) {// for slices in stack
            
            // Samples every second column and row, so a channel that is nonzero only on odd
            // coordinates is not detected and its box gets unchecked.
            for (int x = 0; x < duplicate.getWidth(); x+=2) {// for every second x value
                
                for (int y = 0; y < duplicate.getHeight(); y+=2) {// for every second y value
                    
                    duplicate.setSlice(slice); // set slice
                    
                    int[] pixelRGB = duplicate.getPixel(x, y); // get pixel value
                    
                    int r = pixelRGB[0], g = pixelRGB[1], b = pixelRGB[2]; // get color value
                    
                    if (r > 0) {
                        red = true;
                    }
                    
                    if (g > 0) {
                        green = true;
                    }
                    
                    if (b > 0) {
                        blue = true;
                    }
                    
                    if (red && green && blue) {
                        return;
                    }
                    
                }
                
            }
            
        }
        
        if (!red) {
            redCheck.setSelected(false);
        }
        
        if (!green) {
            greenCheck.setSelected(false);
        }
        
        if (!blue) {
            blueCheck.setSelected(false);
        }
    
    }
    
    /**
     * Method to refresh the original and preview images in case something goes
     * wrong.
     */
    private void refreshImage() {
        // Whatever image is current in ImageJ at this moment becomes the source. Calling this
        // again through the menu item re-targets the window.
        imp = IJ.getImage(); // get the original image
        
        // A fresh preview copy replaces the previous one, whose window is closed unless it has just
        // become the source. The source image is never written to.
        if (previewImp != null && previewImp != imp) {
            previewImp.close();
        }
        previewImp = imp.duplicate(); // duplicate to keep the original intact
        
        labelImageName.setText("Image: " + imp.getTitle()); // get name of image to label
    }

    private void initComponents() {
        
        menuBar = new javax.swing.JMenuBar();
        menu = new javax.swing.JMenu("Options");
        refreshImageMI = new javax.swing.JMenuItem("Refresh Image");
        refreshImageMI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshImage();
            }
        });
        menu.add(refreshImageMI);
        menuBar.add(menu);
        setJMenuBar(menuBar);
        
        mainPanel = new javax.swing.JPanel();
        JPanel colorCheckPanel = new javax.swing.JPanel();
        labelImageName = new javax.swing.JLabel();
        // Horizontal sliders over 0..255, the range of one 8-bit colour channel.
        redMinSlider = new javax.swing.JSlider(0,0,255,0);
        redMaxSlider = new javax.swing.JSlider(0,0,255,255);
        greenMinSlider = new javax.swing.JSlider(0,0,255,0);
        greenMaxSlider = new javax.swing.JSlider(0,0,255,255);
        blueMinSlider = new javax.swing.JSlider(0,0,255,0);
        blueMaxSlider = new javax.swing.JSlider(0,0,255,255);
        labelColorRatio = new javax.swing.JLabel("Color Ratio Filter");
        // Minimum of 1 keeps 1/maxToMinRatio in extractColor finite. Starting at 100 means the
        // ratio filter is off until the user moves it.
        ratioSlider = new javax.swing.JSlider(0, 1, 100, 100);
        redMinPanel = new javax.swing.JPanel();
        redMaxPanel = new javax.swing.JPanel();
        greenMinPanel = new javax.swing.JPanel();
        greenMaxPanel = new javax.swing.JPanel();
        blueMinPanel = new javax.swing.JPanel();
        blueMaxPanel = new javax.swing.JPanel();
        redCheck = new javax.swing.JCheckBox("filter red");
        greenCheck = new javax.swing.JCheckBox("filter green");
        blueCheck = new javax.swing.JCheckBox("filter blue");
        javax.swing.JButton runButton = new javax.swing.JButton("Run");
        javax.swing.JButton autoParamButton = new javax.swing.JButton("Get Colors from Points");
        
        mainPanel.setLayout(new java.awt.GridBagLayout());
        
        mainPanel.setPreferredSize(new Dimension(700,400));
        
        runButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runButtonActionPerformed(evt);
            }
        });
        
        autoParamButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autoParamButtonActionPerformed(evt);
            }
        });
        
        redCheck.setSelected(true);
        redCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkBoxActionPerformed(evt);
            }
        });
        
        greenCheck.setSelected(true);
        greenCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkBoxActionPerformed(evt);
            }
        });
        
        blueCheck.setSelected(true);
        blueCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkBoxActionPerformed(evt);
            }
        });
        
        redMinSlider.setMajorTickSpacing(25);
        redMinSlider.setMinorTickSpacing(5);
        redMinSlider.setPaintTicks(true);
        redMinSlider.setPaintLabels(true);
        redMinSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                minSliderChanged(evt);
            }
        });
        
        redMaxSlider.setMajorTickSpacing(25);
        redMaxSlider.setMinorTickSpacing(5);
        redMaxSlider.setPaintTicks(true);
        redMaxSlider.setPaintLabels(true);
        redMaxSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                maxSliderChanged(evt);
            }
        });
        
        greenMinSlider.setMajorTickSpacing(25);
        greenMinSlider.setMinorTickSpacing(5);
        greenMinSlider.setPaintTicks(true);
        greenMinSlider.setPaintLabels(true);
        greenMinSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                minSliderChanged(evt);
            }
        });
        
        greenMaxSlider.setMajorTickSpacing(25);
        greenMaxSlider.setMinorTickSpacing(5);
        greenMaxSlider.setPaintTicks(true);
        greenMaxSlider.setPaintLabels(true);
        greenMaxSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                maxSliderChanged(evt);
            }
        });
        
        blueMinSlider.setMajorTickSpacing(25);
        blueMinSlider.setMinorTickSpacing(5);
        blueMinSlider.setPaintTicks(true);
        blueMinSlider.setPaintLabels(true);
        blueMinSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                minSliderChanged(evt);
            }
        });
        
        blueMaxSlider.setMajorTickSpacing(25);
        blueMaxSlider.setMinorTickSpacing(5);
        blueMaxSlider.setPaintTicks(true);
        blueMaxSlider.setPaintLabels(true);
        blueMaxSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                maxSliderChanged(evt);
            }
        });
        
        ratioSlider.setMajorTickSpacing(10);
        ratioSlider.setMinorTickSpacing(1);
        ratioSlider.setPaintTicks(true);
        ratioSlider.setPaintLabels(true);
        ratioSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                colorSliderChanged();
            }
        });
        
        // One constraints object is reused for every component. gridwidth and fill carry over
        // between adds, so each add sets them again.
        GridBagConstraints layout = new GridBagConstraints();
        layout.insets = new Insets(5,5,5,5);
        layout.weightx = 1;
        layout.anchor = GridBagConstraints.CENTER;
        
        layout.gridx = 0;
        layout.gridy = 0;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(labelImageName, layout);
        
        layout.gridx = 0;
        layout.gridy = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(redMinPanel, layout);
        
        layout.gridx = 1;
        layout.gridy = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(redMaxPanel, layout);
        
        layout.gridx = 0;
        layout.gridy = 2;
        layout.gridwidth = 2;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(redMinSlider, layout);
        
        layout.gridx = 0;
        layout.gridy = 3;
        layout.gridwidth = 2;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(redMaxSlider, layout);
        
        layout.gridx = 0;
        layout.gridy = 4;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(greenMinPanel, layout);
        
        layout.gridx = 1;
        layout.gridy = 4;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(greenMaxPanel, layout);
        
        layout.gridx = 0;
        layout.gridy = 5;
        layout.gridwidth = 2;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(greenMinSlider, layout);
        
        layout.gridx = 0;
        layout.gridy = 6;
        layout.gridwidth = 2;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(greenMaxSlider, layout);
        
        layout.gridx = 0;
        layout.gridy = 7;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(blueMinPanel, layout);
        
        layout.gridx = 1;
        layout.gridy = 7;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(blueMaxPanel, layout);
        
        layout.gridx = 0;
        layout.gridy = 8;
        layout.gridwidth = 2;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(blueMinSlider, layout);
        
        layout.gridx = 0;
        layout.gridy = 9;
        layout.gridwidth = 2;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(blueMaxSlider, layout);
        
        layout.gridx = 0;
        layout.gridy = 10;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(labelColorRatio, layout);
        
        // setup internal panel to hold checkboxes
        colorCheckPanel.setLayout(new java.awt.GridBagLayout());
        
        // Grid coordinates here belong to colorCheckPanel's own layout, not to mainPanel.
        layout.gridx = 0;
        layout.gridy = 0;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        colorCheckPanel.add(redCheck, layout);
        
        layout.gridx = 1;
        layout.gridy = 0;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        colorCheckPanel.add(greenCheck, layout);
        
        layout.gridx = 2;
        layout.gridy = 0;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        colorCheckPanel.add(blueCheck, layout);
        
        layout.gridx = 1;
        layout.gridy = 10;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(colorCheckPanel, layout);
        
        layout.gridx = 0;
        layout.gridy = 11;
        layout.gridwidth = 2;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(ratioSlider, layout);
        
        layout.gridx = 0;
        layout.gridy = 12;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(runButton, layout);
        
        layout.gridx = 1;
        layout.gridy = 12;
        layout.gridwidth = 1;
        layout.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(autoParamButton, layout);
        
    }
    
    /**
     * Filters every slice of a copy and opens it as a new image. The preview only ever covers one
     * slice.
     */
    private void runButtonActionPerformed(ActionEvent evt) {
        
        ImagePlus duplicate = imp.duplicate();
        
        ImagePlus rslt = extractColor(duplicate);
        
        rslt.show();
        
    }
    
    /**
     * Method to set the min/max rgb sliders from the colors at the selected
     * points and refresh the preview
     */
    private void autoParamButtonActionPerformed(ActionEvent evt) {
        
        // The list is empty when the image has no point selection. That case is reported to the
        // user instead of setting the sliders.
        ArrayList<int[]> points = getPointCoordinates();
        
        if (points.size() == 0) {
            IJ.error("No point selections found, please select points on the original image (not the preview)");
        } else {

            ArrayList<int[]> pointsRGBList = getRGBAtPoints(points);

            // Each setValue that changes a slider fires its listener, so the preview may be
            // recomputed several times before the explicit refresh below.
            updateUsingColorList(pointsRGBList);

            colorSliderChanged();

        }
    }
    
    /**
     * Sets the sliders to the min and max of each color in the list
     * 
     * @param pointsRGBList list of rgb values
     */
    private void updateUsingColorList(ArrayList<int[]> pointsRGBList) {
        
        // Start values are the opposite extremes, so the first colour always replaces them. The
        // caller never passes an empty list; with one, the sliders would end at min 255 and max 0.
        int minRed = 255, minBlue = 255, minGreen = 255;
        int maxRed = 0, maxBlue = 0, maxGreen = 0;
        
        for (int[] rgb : pointsRGBList) {
            
            if (rgb[0] > maxRed) {
                maxRed = rgb[0];
            }
            
            if (rgb[1] > maxGreen) {
                maxGreen = rgb[1];
            }
            
            if (rgb[2] > maxBlue) {
                maxBlue = rgb[2];
            }
            
            if (rgb[0] < minRed) {
                minRed = rgb[0];
            }
            
            if (rgb[1] < minGreen) {
                minGreen = rgb[1];
            }
            
            if (rgb[2] < minBlue) {
                minBlue = rgb[2];
            }
        
        }
        
        System.out.println(" red min: " + minRed
                + " red max: " + maxRed
                + " green min: " + minGreen
                + " green max: " + maxGreen);
        
        
        // Min is set before max for each channel. If the new min exceeds the old max,
        // minSliderChanged raises the max first. The max is then set to its final value, which is
        // never below the min.
        redMinSlider.setValue(minRed);
        redMaxSlider.setValue(maxRed);
        greenMinSlider.setValue(minGreen);
        greenMaxSlider.setValue(maxGreen);
        blueMinSlider.setValue(minBlue);
        blueMaxSlider.setValue(maxBlue);
        
    }
    
    /**
     * Method to take a list of coordinates and return a list of rgb values at
     * those coordinates
     * 
     * @param points
     * @return 
     */
    private ArrayList<int[]> getRGBAtPoints(ArrayList<int[]> points) {
        
        ArrayList<int[]> rgbList = new ArrayList<int[]>();
        
        for (int[] xy : points) {
            // Cloned so the stored colour keeps its values even if later getPixel calls hand back
            // the same array.
            int xyValue[] = imp.getPixel(xy[0], xy[1]).clone();
            rgbList.add(xyValue);
        }
        
        return rgbList;
    }
    
    /**
     * 
     * @return ArrayList<int[]> List of coordinates
     */
    private ArrayList<int[]> getPointCoordinates() {
        
        // The results table gives X and Y in calibrated units. Dividing X by pixelWidth and Y by
        // pixelHeight, then rounding, turns them back into pixel indices. Example: pixelWidth 0.5
        // and X = 10.2 give 20.4, stored as 20.
        double pixelWidth = imp.getCalibration().pixelWidth;
        double pixelHeight = imp.getCalibration().pixelHeight;
        // The table is fetched before measure() so the rows this measurement appends, from
        // firstRow on, can be read from it. Earlier rows are the user's own measurements.
        boolean resultsShown = WindowManager.getWindow("Results") != null;
        Analyzer analyzer = new Analyzer(imp);
        ResultsTable table = Analyzer.getResultsTable();
        int firstRow = table.size();
        analyzer.measure();
        analyzer.displayResults();
        
        double X[] = table.getColumnAsDoubles(table.getColumnIndex("X"));
        double Y[] = table.getColumnAsDoubles(table.getColumnIndex("Y"));
        
        ArrayList<int[]> points = new ArrayList<int[]>();
        
        // Without points the new row's X and Y, if earlier rows made those columns, are no point's.
        if (X != null && Y != null && imp.getRoi() instanceof PointRoi) {
            for (int i = firstRow; i < X.length; i++) {

                int x = (int)Math.round(X[i] / pixelWidth);
                int y = (int)Math.round(Y[i] / pixelHeight);

                points.add(new int[] {x, y});

            }
        }
        
        // The Results window that displayResults opened is closed again after the coordinates are
        // read. One that was already open holds the user's measurements and stays, redrawn from
        // the table since displayResults shows the last point's row a second time.
        if (!resultsShown) {
            IJ.selectWindow("Results");
            IJ.run("Close");
        } else {
            table.show("Results");
        }
        
        return points;
    }
    
    private void checkBoxActionPerformed(ActionEvent evt) {
        
        colorSliderChanged();
        
    }
    
    /**
     * Copies only the slice shown in imp, so previewing a stack costs one slice of work.
     */
    private ImagePlus getCurrentSliceImp() {
        
        int currentSlice = imp.getCurrentSlice();
        
        ImagePlus currentSliceImp = new Duplicator().run(imp, currentSlice, currentSlice);
        
        return currentSliceImp;
    }
    
    private void previewExtraction() {
        
        // Reopens the preview window if the user closed it.
        if (!previewImp.isVisible()) {
            previewImp.show();
        }
        
        ImagePlus duplicate;
        
        if (imp.getStackSize() == 1) {
            duplicate = imp.duplicate();
        } else {
            duplicate = getCurrentSliceImp();
        }
        
        ImagePlus rslt = extractColor(duplicate);
        
        // Replaces the preview's contents in place rather than opening a new window for each
        // slider move.
        previewImp.setImage(rslt);
        
    }
    
    /**
     * Method to extract colors from range given
     * 
     * @param stack the image to be processed
     * @return ImagePlus the same image with pixels outside the range set to black
     */
    private ImagePlus extractColor(ImagePlus stack) {
        
        // get the number of slices
        int stackSize = stack.getStackSize();
        
        // get the processor for the stack
        ImageProcessor proc = stack.getProcessor();
        
        int redSliderMin = redMinSlider.getValue();
        int redSliderMax = redMaxSlider.getValue();
        int greenSliderMin = greenMinSlider.getValue();
        int greenSliderMax = greenMaxSlider.getValue();
        int blueSliderMin = blueMinSlider.getValue();
        int blueSliderMax = blueMaxSlider.getValue();
        double maxToMinRatio = ratioSlider.getValue();

        int redColorRange = redSliderMax - redSliderMin;
        int greenColorRange = greenSliderMax - greenSliderMin;
        int blueColorRange = blueSliderMax - blueSliderMin;
        
        // these are the colrs to be filtered by the ratio
        boolean useRedCheck = redCheck.isSelected();
        boolean useGreenCheck = greenCheck.isSelected();
        boolean useBlueCheck = blueCheck.isSelected();
        
        boolean inRedRange, inGreenRange, inBlueRange;
        
        // Lower ratio bound is the reciprocal of the upper, so the accepted band is symmetric.
        // Example: slider at 4 gives 0.25 to 4.0; r=100, g=30 (3.33) is kept, and r=100, g=20
        // (5.0) turns black.
        double minToMaxRatio = 1/maxToMinRatio;
        
        for (int slice = 1; slice <= stackSize; slice++) {// for slices in stack
            
            for (int x = 0; x < stack.getWidth(); x++) {// for all x values
                
                for (int y = 0; y < stack.getHeight(); y++) {// for all y values
                    
                    
                    // Selected again for every pixel, so the slice that getPixel reads is always
                    // the one in the loop.
                    stack.setSlice(slice); // set slice
                    
                    int[] pixelRGB = stack.getPixel(x, y); // get pixel value
                    
                    int r = pixelRGB[0], g = pixelRGB[1], b = pixelRGB[2]; // get color value
                    
                    inRedRange = (redSliderMin <= r && r <= redSliderMax); // test if pixel value is in range
                    inGreenRange = (greenSliderMin <= g && g <= greenSliderMax); // test if pixel value is in range
                    inBlueRange = (blueSliderMin <= b && b <= blueSliderMax); // test if pixel value is in range
                    
                    // A pixel must lie inside all three channel ranges, bounds included, before
                    // the ratio test is applied.
                    if (inRedRange && inGreenRange && inBlueRange) {
                        
                        // then filter by ratio
                        
                        // if the ratio slider is at 100, the ratios are
                        // not checked
                        if (maxToMinRatio == 100.0) {// keep value as is
                            proc.putPixel(x, y, pixelRGB); // put pixel value 
                        } else if (checkRatios(r, g, b, minToMaxRatio, maxToMinRatio, useRedCheck, useGreenCheck, useBlueCheck)) {
                            proc.putPixel(x, y, pixelRGB);
                        } else {
                            proc.putPixel(x, y, 0);// turn black
                        }
                        
                    } else {
                        proc.putPixel(x, y, 0); // change the value to black
                    }
                    
                    
                }
            }
        }
        
        // Leaves the returned image showing its first slice no matter which slice the loop ended
        // on.
        stack.setSlice(1); // set back to first slice
        
        return stack;
        
    }
    
    /**
     * Accepts the color if the ratio of each checked pair of color values lies
     * in the closed interval between minToMaxRatio and maxToMinRatio.
     * 
     * minToMaxRatio == 1/maxToMinRatio
     * 
     * @param r
     * @param g
     * @param b
     * @param minToMaxRatio lower bound of the ratio
     * @param maxToMinRatio upper bound of the ratio
     * @param useRed
     * @param useGreen
     * @param useBlue
     * @return true if the color is accepted
     */
    private boolean checkRatios(int r, int g, int b, double minToMaxRatio, double maxToMinRatio, boolean useRed, boolean useGreen, boolean useBlue) {
     
        double rbratio = 1.0 * r / b;
        double rgratio = 1.0 * r / g;
        double gbratio = 1.0 * g / b;
        
        if (useRed) { // filter by red
            
            if (useBlue) {
                
                if (minToMaxRatio > rbratio || rbratio > maxToMinRatio) {
                    // not within range
                    return false;
                }
                
            }
            
            if (useGreen) {
                
                if (minToMaxRatio > rgratio || rgratio > maxToMinRatio) {
                    return false;
                }
                
            }
            
        }
        
        if (useGreen && useBlue) {
            if (minToMaxRatio > gbratio || gbratio > maxToMinRatio) {
                return false;
            }
        }
        
        return true;
    
    }
    
    /**
     * Keeps min ≤ max for each channel by pulling the max up. The setValue re-enters
     * maxSliderChanged, which finds the pair equal and only refreshes again. So a single drag past
     * the max can recompute the preview twice.
     */
    private void minSliderChanged(ChangeEvent evt) {
        
        int redMin = redMinSlider.getValue();
        int redMax = redMaxSlider.getValue();
        int greenMin = greenMinSlider.getValue();
        int greenMax = greenMaxSlider.getValue();
        int blueMin = blueMinSlider.getValue();
        int blueMax = blueMaxSlider.getValue();
        
        if (redMin > redMax) {
            redMaxSlider.setValue(redMin);
        }
        
        if (greenMin > greenMax) {
            greenMaxSlider.setValue(greenMin);
        }
        
        if (blueMin > blueMax) {
            blueMaxSlider.setValue(blueMin);
        }
        
        colorSliderChanged();
        
    }
    
    /**
     * Mirror of minSliderChanged: a max dragged below its min pulls the min down with it.
     */
    private void maxSliderChanged(ChangeEvent evt) {
        
        int redMin = redMinSlider.getValue();
        int redMax = redMaxSlider.getValue();
        int greenMin = greenMinSlider.getValue();
        int greenMax = greenMaxSlider.getValue();
        int blueMin = blueMinSlider.getValue();
        int blueMax = blueMaxSlider.getValue();
        
        if (redMin > redMax) {
            redMinSlider.setValue(redMax);
        }
        
        if (greenMin > greenMax) {
            greenMinSlider.setValue(greenMax);
        }
        
        if (blueMin > blueMax) {
            blueMinSlider.setValue(blueMax);
        }
        
        colorSliderChanged();
        
    }
    
    private void colorSliderChanged() {
        
        updatePanelColors();
        
        // A NullPointerException is taken as a sign that the image or preview is no longer usable.
        // The image is re-read and the preview is retried exactly once; a second failure
        // propagates to the caller.
        try {
            previewExtraction();
        } catch(NullPointerException e) {
            refreshImage();
            
            previewExtraction();
        }
            
    }
    
    /**
     * Each swatch shows its bound in its own channel only. Slider limits keep every value within
     * the 0..255 that Color accepts.
     */
    private void updatePanelColors() {
        redMinPanel.setBackground(new Color(redMinSlider.getValue(),0,0));
        redMaxPanel.setBackground(new Color(redMaxSlider.getValue(),0,0));
        greenMinPanel.setBackground(new Color(0,greenMinSlider.getValue(),0));
        greenMaxPanel.setBackground(new Color(0,greenMaxSlider.getValue(),0));
        blueMinPanel.setBackground(new Color(0,0,blueMinSlider.getValue()));
        blueMaxPanel.setBackground(new Color(0,0,blueMaxSlider.getValue()));
    }
    
    /**
     * ImageJ's Plugins > Color Segmenter: the constructor has already read the current image.
     */
    public void run(String arg) {
        setVisible(true);
    }
    
    /**
     * The constructor reads the current ImageJ image at once, so an image must already be open.
     */
    public static void main(String[] args) {
        
        Color_Segmenter app = new Color_Segmenter();
        app.setVisible(true);
        
    }
                    
}
