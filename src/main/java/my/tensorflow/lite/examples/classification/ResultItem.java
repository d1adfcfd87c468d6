package my.tensorflow.lite.examples.classification;

import android.graphics.drawable.Drawable;

/**
 * One row of the lists ResultsView shows: scan results, guide groups and folders, findings,
 * month folders and quiz answers. A resource id of -1 or 0 means the row has no such picture; a
 * width or height of 0 or less leaves the layout's own size.
 */
public class ResultItem {
    private final int imageResource;
    /**
     * Orientation code of a finding's photo, turned into degrees by CameraActivity.rotationToDegrees.
     */
    private final int rotation;
    private final int barResource;
    private final int edibilityIcon;
    private final int checkIcon;
    private final int barWidth;
    private final int height;
    /**
     * Title and details are HTML.
     */
    private final String title;
    private final String details;
    private final String warning;
    /**
     * Shown when imageResource finds no picture, and as the photo itself when isPhoto is set.
     */
    private final Drawable placeholder;
    private final boolean showImage;
    private final boolean isPhoto;
    private final boolean showDetailsButton;
    private final boolean showEditButtons;
    private final boolean showCheck;

    public ResultItem(int imageResource, int rotation, int barResource, int edibilityIcon, int checkIcon,
                      int barWidth, int height, String title, String details, String warning,
                      Drawable placeholder, boolean showImage, boolean isPhoto,
                      boolean showDetailsButton, boolean showEditButtons, boolean showCheck) {
        this.imageResource = imageResource;
        this.rotation = rotation;
        this.barResource = barResource;
        this.edibilityIcon = edibilityIcon;
        this.checkIcon = checkIcon;
        this.barWidth = barWidth;
        this.height = height;
        this.title = title;
        this.details = details;
        this.warning = warning;
        this.placeholder = placeholder;
        this.showImage = showImage;
        this.isPhoto = isPhoto;
        this.showDetailsButton = showDetailsButton;
        this.showEditButtons = showEditButtons;
        this.showCheck = showCheck;
    }

    public int getImageResource() { return imageResource; }
    public int getRotation() { return rotation; }
    public int getBarResource() { return barResource; }
    public int getEdibilityIcon() { return edibilityIcon; }
    public int getCheckIcon() { return checkIcon; }
    public int getBarWidth() { return barWidth; }
    public int getHeight() { return height; }
    public String getTitle() { return title; }
    public String getDetails() { return details; }
    public String getWarning() { return warning; }
    public Drawable getPlaceholder() { return placeholder; }
    public boolean isShowImage() { return showImage; }
    public boolean isPhoto() { return isPhoto; }
    public boolean isShowDetailsButton() { return showDetailsButton; }
    public boolean isShowEditButtons() { return showEditButtons; }
    public boolean isShowCheck() { return showCheck; }
}
