// Stand-in for simplesound's PcmAudioHelper (simplesound.pcm, no Maven coordinates known, not
// served): convertRawToWav writes a canonical 44-byte RIFF/WAVE header for the format, then the
// raw PCM bytes unchanged.
package simplesound.pcm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class PcmAudioHelper {

  private PcmAudioHelper() {
  }

  public static void convertRawToWav(WavAudioFormat format, File pcmFile, File wavFile) throws IOException {
    long dataLength = pcmFile.length();
    if (dataLength > 0xFFFFFFFFL - 36) {
      throw new IOException("PCM data too long for a WAV file: " + dataLength + " bytes");
    }
    int blockAlign = format.getChannels() * format.getBytesPerSample();
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
    header.putInt((int) (36 + dataLength));
    header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
    header.put("fmt ".getBytes(StandardCharsets.US_ASCII));
    header.putInt(16);
    header.putShort((short) 1);
    header.putShort((short) format.getChannels());
    header.putInt(format.getSampleRate());
    header.putInt(format.getSampleRate() * blockAlign);
    header.putShort((short) blockAlign);
    header.putShort((short) format.getSampleSizeInBits());
    header.put("data".getBytes(StandardCharsets.US_ASCII));
    header.putInt((int) dataLength);

    try (InputStream in = new BufferedInputStream(new FileInputStream(pcmFile));
         OutputStream out = new BufferedOutputStream(new FileOutputStream(wavFile))) {
      out.write(header.array());
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
    }
  }
}
