/*
 * Stand-in for the device's media player on local files: Robolectric's MediaPlayer plays only
 * sources a test registers. Robolectric uses this shadow (listed in robolectric.properties) so a
 * local audio file plays for the length its MPEG-4 movie header gives; other sources keep
 * Robolectric's behaviour.
 */
package stubs.device;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowFilePlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        if (!path.contains("://")) {
            try (InputStream in = new FileInputStream(path)) {
                String millis = ShadowAudioMetadataRetriever.duration(in);
                if (millis != null) {
                    addMediaInfo(DataSource.toDataSource(path), new MediaInfo(Integer.parseInt(millis), 0));
                }
            }
        }
        super.setDataSource(path);
    }
}
