/*
 * Reverses a byte buffer in place, one block at a time, with block sizes that grow from a minimum
 * to a maximum and then wrap. Running it again over the same length restores the original order.
 */
package com.dorrero.android.brandmark.core.backend;

class ByteReverser {

    static void reverseBlocks(byte[] buffer, int maxLength, int minBlockSize, int maxBlockSize) {

        if (maxLength <= 0 || minBlockSize <= 2 || maxBlockSize < 2) {
            return;
        }

        int maxBlock = Math.max(minBlockSize, maxBlockSize);
        int currentBlock = minBlockSize - 1;

        // With sizes 5 and 10, blocks of 5, 6, 7, 8, 9 and 10 bytes cover the first 45 bytes and
        // then repeat. The final block is cut short to whatever remains of maxLength.
        for (int start = 0; start < maxLength; start += currentBlock) {

            if (++currentBlock > maxBlock) {
                currentBlock = minBlockSize;
            }

            int blockSize = Math.min(currentBlock - 1, maxLength - start - 1);
            int end = start + blockSize;

            for (int left = start, right = end; left < right; left++, right--) {
                byte tmp = buffer[right];
                buffer[right] = buffer[left];
                buffer[left] = tmp;
            }
            currentBlock = blockSize + 1;
        }
    }
}
