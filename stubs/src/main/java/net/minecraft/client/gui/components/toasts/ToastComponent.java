// Stand-in for Minecraft's ToastComponent: only what Mindworks calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    public final List<TutorialToast> toasts = new ArrayList<>();

    public void addToast(TutorialToast toast) {
        toasts.add(toast);
    }
}
