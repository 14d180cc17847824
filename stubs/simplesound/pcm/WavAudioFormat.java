// Stand-in for simplesound's WavAudioFormat (simplesound.pcm, no Maven coordinates known, not
// served): the PCM format written into a WAV header (little-endian signed PCM).
package simplesound.pcm;

public class WavAudioFormat {

  private final int sampleRate;
  private final int channels;
  private final int sampleSizeInBits;

  private WavAudioFormat(int sampleRate, int channels, int sampleSizeInBits) {
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.sampleSizeInBits = sampleSizeInBits;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public int getChannels() {
    return channels;
  }

  public int getSampleSizeInBits() {
    return sampleSizeInBits;
  }

  public int getBytesPerSample() {
    return (sampleSizeInBits + 7) / 8;
  }

  public static class Builder {
    private int sampleRate;
    private int channels = 1;
    private int sampleSizeInBits = 16;

    public Builder sampleRate(int sampleRate) {
      this.sampleRate = sampleRate;
      return this;
    }

    public Builder channels(int channels) {
      this.channels = channels;
      return this;
    }

    public Builder sampleSizeInBits(int sampleSizeInBits) {
      this.sampleSizeInBits = sampleSizeInBits;
      return this;
    }

    public WavAudioFormat build() {
      if (sampleRate <= 0 || channels <= 0 || sampleSizeInBits <= 0) {
        throw new IllegalArgumentException("sample rate, channels and sample size must be positive");
      }
      return new WavAudioFormat(sampleRate, channels, sampleSizeInBits);
    }
  }
}
