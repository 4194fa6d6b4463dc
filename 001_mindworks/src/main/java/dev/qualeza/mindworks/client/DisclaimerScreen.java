package dev.qualeza.mindworks.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FittingMultiLineTextWidget;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The disclaimer itself: a title over a scrollable body (the registered
 * {@link Disclaimer sections} joined together), and buttons pinned to the
 * bottom edge so they stay in reach when the text is long.
 *
 * <p>The helpline button opens the helpline link after confirmation, the
 * back button runs the back action, and the accept button stays locked
 * until the end of the text has been scrolled to and a short wait has
 * passed. Closing the screen counts as going back.</p>
 */
public final class DisclaimerScreen extends Screen {
    private static final String HELPLINE = "https://findahelpline.com";
    /** Ticks after the end of the text is reached before the accept button unlocks. */
    private static final int UNLOCK_TICKS = 5 * 20;
    /**
     * The body is at most 360 pixels wide, with at least 20 pixels of margin on each side of
     * narrower screens.
     */
    private static final int MAX_WIDTH = 360;

    private final Runnable proceed;
    private final Runnable back;

    private Body body;
    private Button understand;
    /** {@code -1} until the text has been scrolled to its end; then counts up to {@link #UNLOCK_TICKS}. */
    private int endTicks = -1;

    DisclaimerScreen(final Runnable proceed, final Runnable back) {
        super(Component.translatable("mindworks.disclaimer.title"));
        this.proceed = proceed;
        this.back = back;
    }

    @Override
    protected void init() {
        final int w = Math.min(MAX_WIDTH, this.width - 40);
        // The body ends 62 pixels above the bottom edge, leaving room for the two button rows at
        // height - 54 and height - 30.
        this.body = this.addRenderableWidget(new Body((this.width - w) / 2, 32, w, this.height - 94,
                text(), this.font));

        // Helpline and back share one row with a 4-pixel gap: at 200 pixels each is 98 wide.
        final int bw = Math.min(200, w);
        final int x = (this.width - bw) / 2;
        this.addRenderableWidget(Button.builder(
                        Component.translatable("mindworks.disclaimer.helpline"),
                        ConfirmLinkScreen.confirmLink(this, HELPLINE))
                .bounds(x, this.height - 54, (bw - 4) / 2, 20).build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("mindworks.disclaimer.back"), b -> this.back.run())
                .bounds(x + (bw + 4) / 2, this.height - 54, (bw - 4) / 2, 20).build());
        // The label is left empty here; updateUnderstand() sets it straight away.
        this.understand = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            Disclaimer.accept();
            this.proceed.run();
        }).bounds(x, this.height - 30, bw, 20).build());
        // Called now so the first frame shows the right label and lock before any tick has run.
        updateUnderstand();
    }

    /** The registered sections joined into one body, each headed by its title. */
    private static Component text() {
        final MutableComponent text = Component.empty();
        for (final Disclaimer.Section section : Disclaimer.sections()) {
            text.append(section.title().copy().withStyle(ChatFormatting.BOLD))
                    .append("\n\n").append(section.body()).append("\n\n");
        }
        return text.append(Component.translatable("mindworks.disclaimer.help.title").withStyle(ChatFormatting.BOLD))
                .append("\n\n").append(Component.translatable("mindworks.disclaimer.help.body"));
    }

    @Override
    public void tick() {
        // Counting starts on the first tick that finds the text at its end; after that it no
        // longer depends on the scroll position.
        if (this.endTicks < 0 && this.body.atEnd()) this.endTicks = 0;
        else if (this.endTicks >= 0 && this.endTicks < UNLOCK_TICKS) this.endTicks++;
        updateUnderstand();
    }

    private void updateUnderstand() {
        // Unlocks after 100 ticks, which is five seconds at 20 ticks per second.
        this.understand.active = this.endTicks >= UNLOCK_TICKS;
        if (this.understand.active) {
            this.understand.setMessage(Component.translatable("mindworks.disclaimer.understand"));
        } else if (this.endTicks < 0) {
            this.understand.setMessage(Component.translatable("mindworks.disclaimer.scroll"));
        } else {
            // Seconds are rounded up, so the label never reads 0: 1 tick elapsed shows 5, 99 ticks
            // elapsed shows 1.
            this.understand.setMessage(Component.translatable("mindworks.disclaimer.wait",
                    (UNLOCK_TICKS - this.endTicks + 19) / 20));
        }
    }

    @Override
    public void render(final GuiGraphics context, final int mouseX, final int mouseY, final float delta) {
        super.render(context, mouseX, mouseY, delta);
        context.drawCenteredString(this.font, this.title, this.width / 2, 14, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        // Escape and any other close take the back action, never acceptance.
        this.back.run();
    }

    /** The scrollable text, knowing when there is nothing left to scroll to. */
    private static final class Body extends FittingMultiLineTextWidget {
        Body(final int x, final int y, final int width, final int height, final Component text, final Font textRenderer) {
            super(x, y, width, height, text, textRenderer);
        }

        /** True when the text fits without scrolling or is scrolled to within a pixel of its end. */
        boolean atEnd() {
            // One pixel of slack allows for a fractional scroll amount that stops just short of
            // the maximum.
            return !showingScrollBar() || scrollAmount() >= getMaxScrollAmount() - 1;
        }
    }
}
