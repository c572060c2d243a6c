/*
 * Holds one process-wide set of editor output settings, created lazily by getInstance and changed
 * through plain setters. ParameterStore copies these values to and from shared preferences. The
 * field defaults (capture code 2, output height 720, bitrate 0, both flags false) apply until
 * something sets or loads other values.
 */
package screen.recorder.sdk.utils;

/** Editor output settings: capture code (3 = 1080, 2 = 720), output height, bitrate in Mbps (0 = suggested), flags. */
public class ParameterSettingValues {
    private static ParameterSettingValues instance;

    private int captureRatio = 2;
    private int outputRatio = 720;
    private double bitrate;
    private boolean blurBackground;
    private boolean encoderSupport;

    /**
     * Synchronized so that two threads calling it first at the same moment get the same object.
     * The getters and setters are not synchronized.
     */
    public static synchronized ParameterSettingValues getInstance() {
        if (instance == null) {
            instance = new ParameterSettingValues();
        }
        return instance;
    }

    public int getCaptureRatio() {
        return captureRatio;
    }

    public void setCaptureRatio(int captureRatio) {
        this.captureRatio = captureRatio;
    }

    public int getOutputRatio() {
        return outputRatio;
    }

    public void setOutputRatio(int outputRatio) {
        this.outputRatio = outputRatio;
    }

    public double getBitrate() {
        return bitrate;
    }

    public void setBitrate(double bitrate) {
        this.bitrate = bitrate;
    }

    public boolean isBlurBackground() {
        return blurBackground;
    }

    public void setBlurBackground(boolean blurBackground) {
        this.blurBackground = blurBackground;
    }

    public boolean isEncoderSupport() {
        return encoderSupport;
    }

    public void setEncoderSupport(boolean encoderSupport) {
        this.encoderSupport = encoderSupport;
    }
}
