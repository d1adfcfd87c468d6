package my.tensorflow.lite.examples.classification;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Plain mutable record. flag is a Boolean and can be null, unlike the primitive fields.
 */
public class ParseRecord {
    public String title;
    public Bitmap image;
    public String category;
    public String username;
    public String question;
    public long timestamp;
    public Boolean flag;
    public int id;
    public String name;
    public String note;
    public int count;
    public InputStream stream;
    public double latitude;
    public double longitude;
}
