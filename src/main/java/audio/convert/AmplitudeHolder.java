package audio.convert;

/**
 * One amplitude sample of the recording waveform.
 */
public class AmplitudeHolder {
    public final int amplitude;

    public AmplitudeHolder(int amplitude) {
        this.amplitude = amplitude;
    }
}
