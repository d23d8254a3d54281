package unnamed;

/**
 * The plug-in block of an away-status request, between its fixed header and the query: a length
 * word and a block whose content (an identifier and a name) is hidden data, left zero here.
 */
public final class Packets {
    private static final int BLOCK_LENGTH = 82;

    /** Where the block starts: right after the fixed header. */
    public static int findBlock(byte[] packet, int headerEnd) {
        return headerEnd;
    }

    /** Writes the block's length word; returns where the query goes. */
    public static int fixBlock(byte[] packet, int blockStart) {
        ByteUtil.writeIntOrdered(packet, blockStart, BLOCK_LENGTH, true);
        // The query follows the length word and the block. A start of 10 gives 10 + 2 + 82 = 94.
        return blockStart + 2 + BLOCK_LENGTH;
    }
}
