package com.allavel.client.host;

import com.allavel.client.mixin.ChatScreenAccessor;

import net.minecraft.class_359;
import net.minecraft.class_367;

/** The chat screen as the client's accessor mixin would leave it: its input field is readable. */
public final class HostChatScreen extends class_359 implements ChatScreenAccessor {
    public HostChatScreen(String text) { super(text); }

    public class_367 allavel$chatField() { return field_1066; }
}
