package my.tensorflow.lite.examples.classification;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Plain mutable record. inCloud is a Boolean and can be null, unlike the primitive fields.
 */
public class ParseRecord {
    public String recogString;
    public Bitmap bitmap;
    public String objectId;
    public String date;
    public String filePath;
    public long time;
    public Boolean inCloud;
    public int nr;
    public String name;
    public String imageName;
    public int rotation;
    public InputStream imageStream;
    public double latitude;
    public double longitude;
}
