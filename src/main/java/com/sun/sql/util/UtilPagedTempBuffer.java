package com.sun.sql.util;

import java.util.ArrayList;

// Holds bytes at any offset in pages of a fixed size, added as writes reach them.

public class UtilPagedTempBuffer {

    private static final int PAGE_SIZE = 8192;

    private ArrayList<byte[]> pages = new ArrayList<byte[]>();

    public void write (long offset, byte[] source, int sourceOffset, int count) {
        while (count > 0) {
            int index = (int)(offset / PAGE_SIZE);
            while (pages.size() <= index) pages.add(new byte[PAGE_SIZE]);
            int inPage = (int)(offset % PAGE_SIZE);
            int n = Math.min(count, PAGE_SIZE - inPage);
            System.arraycopy(source, sourceOffset, pages.get(index), inPage, n);
            offset += n;
            sourceOffset += n;
            count -= n;
        }
    }

    public byte readByte (long offset) {
        return pages.get((int)(offset / PAGE_SIZE))[(int)(offset % PAGE_SIZE)];
    }

    /**
     * Copy count bytes from offset into target and return the number copied.
     **/
    public int read (long offset, byte[] target, int targetOffset, int count) {
        int copied = 0;
        while (copied < count) {
            int inPage = (int)(offset % PAGE_SIZE);
            int n = Math.min(count - copied, PAGE_SIZE - inPage);
            System.arraycopy(pages.get((int)(offset / PAGE_SIZE)), inPage, target, targetOffset + copied, n);
            offset += n;
            copied += n;
        }
        return copied;
    }

    /**
     * Empty the buffer; with releasePages its pages are given up too, else they are
     * kept to be written over.
     **/
    public void truncate (boolean releasePages) {
        if (releasePages) pages.clear();
    }
}
