// Stand-in for Minecraft's BookViewScreen: a book's pages as the screen reads them.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public class BookViewScreen extends Screen {
    private final BookAccess bookAccess;

    /**
     * The pages are held but never drawn or turned in this stub.
     */
    public BookViewScreen(BookAccess bookAccess) {
        super(Component.empty());
        this.bookAccess = bookAccess;
    }

    public record BookAccess(List<Component> pages) {
        public FormattedText getPage(int page) {
            return page >= 0 && page < pages.size() ? pages.get(page) : Component.empty();
        }
    }
}
