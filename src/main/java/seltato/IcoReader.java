package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * Reads Windows icon files: every image of the icon directory, PNG encoded or a bitmap without
 * file header (whose transparency mask is not applied).
 */
public class IcoReader extends ImageDataReader {

    @Override
    public void read(BitReader source) throws ImageException, IOException {
        ByteBuffer ico = ByteBuffer.wrap(remaining(source)).order(ByteOrder.LITTLE_ENDIAN);
        // An icon file starts with a 6-byte header of little-endian shorts: reserved 0, type 1,
        // then the image count.
        if (ico.remaining() < 6 || ico.getShort(0) != 0 || ico.getShort(2) != 1) {
            throw new ImageException("The data are no icon file.");
        }
        // The count is unsigned 16 bits, so up to 65535.
        int count = ico.getShort(4) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            // Directory entries are 16 bytes each after the header. For example, the entry of
            // image 2 starts at 6 + 32 = 38.
            int entry = 6 + 16 * i;
            if (entry + 16 > ico.capacity()) {
                throw new ImageException("The icon directory is cut off at image " + i + ".");
            }
            int size = ico.getInt(entry + 8);
            int offset = ico.getInt(entry + 12);
            // An image lying outside the data is recorded as error 1002 and skipped. The images
            // after it are still read.
            if (size <= 0 || offset < 0 || offset + size > ico.capacity()) {
                addError(null, 1002);
                continue;
            }
            byte[] image = new byte[size];
            ico.position(offset);
            ico.get(image);
            byte[] encoded = isPng(image) ? image : toBmp(image);
            getResult().addImage(ImageIO.read(new ByteArrayInputStream(encoded)));
        }
    }

    private static boolean isPng(byte[] image) {
        // The PNG signature starts with 0x89 followed by "PNG".
        return image.length > 8 && image[0] == (byte) 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
    }

    /**
     * A bitmap file of an icon bitmap: the file header before it, and the height of its info
     * header halved, as an icon bitmap counts the rows of its mask too.
     */
    private static byte[] toBmp(byte[] dib) {
        ByteBuffer info = ByteBuffer.wrap(dib).order(ByteOrder.LITTLE_ENDIAN);
        int headerSize = info.getInt(0);
        int bitCount = info.getShort(14) & 0xFFFF;
        int colorsUsed = info.getInt(32);
        // A palette exists only for 8 bits or fewer, with 4 bytes per color. When colorsUsed is 0
        // the palette is full: 4 bits give 16 * 4 = 64 bytes.
        int paletteSize = bitCount <= 8 ? (colorsUsed == 0 ? 1 << bitCount : colorsUsed) * 4 : 0;
        // Changes the passed array in place. For example, a 32x32 icon stores height 64, which
        // becomes 32.
        info.putInt(8, info.getInt(8) / 2);
        ByteBuffer bmp = ByteBuffer.allocate(14 + dib.length).order(ByteOrder.LITTLE_ENDIAN);
        // The 14-byte file header holds "BM", the file size, 4 reserved zero bytes and the offset
        // of the pixels. For example, a 40-byte header at 8 bits with colorsUsed 0 gives 14 + 40 +
        // 1024 = 1078.
        bmp.put((byte) 'B').put((byte) 'M').putInt(14 + dib.length).putInt(0).putInt(14 + headerSize + paletteSize);
        bmp.put(dib);
        return bmp.array();
    }
}
