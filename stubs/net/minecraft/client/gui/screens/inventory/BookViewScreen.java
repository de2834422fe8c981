// Stand-in for Minecraft's BookViewScreen: shows one page of a book at a time and turns pages.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookViewScreen extends Screen {
    private static final int IMAGE_WIDTH = 192;
    private static final int TEXT_WIDTH = 114;
    private static final int MAX_LINES = 14;
    private static final int KEY_PAGE_UP = 266;
    private static final int KEY_PAGE_DOWN = 267;

    private final BookAccess bookAccess;
    private int currentPage;

    public BookViewScreen(BookAccess bookAccess) {
        super(Component.m_237119_());
        this.bookAccess = bookAccess;
    }

    public boolean setPage(int page) {
        int clamped = Math.max(0, Math.min(page, bookAccess.m_7692_() - 1));
        if (clamped == currentPage) {
            return false;
        }
        currentPage = clamped;
        return true;
    }

    public boolean pageForward() {
        return setPage(currentPage + 1);
    }

    public boolean pageBack() {
        return setPage(currentPage - 1);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = (f_96543_ - IMAGE_WIDTH) / 2;
        int count = bookAccess.m_7692_();
        String indicator = "Page " + (currentPage + 1) + " of " + Math.max(count, 1);
        graphics.m_280488_(f_96547_, indicator, left + IMAGE_WIDTH - 44 - f_96547_.m_92895_(indicator), 18, 0);
        if (count > 0) {
            List<String> lines = f_96547_.split(bookAccess.m_7699_(currentPage).getString(), TEXT_WIDTH);
            for (int line = 0; line < Math.min(lines.size(), MAX_LINES); line++) {
                graphics.m_280488_(f_96547_, lines.get(line), left + 36, 32 + line * f_96547_.f_92710_, 0);
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Page keys are checked before the parent's keys and answer whether the page changed, so they
     * give false at either end; the game's screen tries the parent first and reports these keys as
     * handled.
     */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == KEY_PAGE_UP) {
            return pageBack();
        }
        if (key == KEY_PAGE_DOWN) {
            return pageForward();
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    public interface BookAccess {
        int m_7692_();

        Component m_7699_(int index);
    }
}
