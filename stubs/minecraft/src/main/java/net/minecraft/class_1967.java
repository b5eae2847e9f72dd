// Stand-in for the game's packet data buffer (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

/** The game's buffer is a ByteBuf; this one holds the bytes it is made with. */
public class class_1967 extends UnpooledHeapByteBuf {
    public class_1967(byte[] data) {
        super(UnpooledByteBufAllocator.DEFAULT, data, data.length);
    }
}
