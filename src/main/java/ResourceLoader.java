/*
 * Loads bundled resources for the rest of the game. Both image loaders build an Image from the
 * path with "/" put in front, and print the stack trace and return null when that fails.
 * readResource reads a named resource into a byte array and also returns null on failure.
 * getInstance creates the one instance lazily.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance;
    
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }
    
    public static Image loadImage(String filename) {
        try {
            return Image.createImage("/" + filename);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static Image loadImageFromRoot(String filename) {
        try {
            return Image.createImage("/" + filename);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public final byte[] readResource(String resName) {
        try {
            // A missing resource ends in the catch, so the caller gets null.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resName));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 100-byte chunks until read returns -1.
            byte[] buffer = new byte[100];
            int bytesRead = in.read(buffer);
            while (bytesRead != -1) {
                out.write(buffer, 0, bytesRead);
                bytesRead = in.read(buffer);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("Err loading "+resName+": "+e.getMessage());
            return null;
        }
    }
}
