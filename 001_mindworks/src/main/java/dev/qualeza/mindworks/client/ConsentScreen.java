/*
 * Lets the player choose, for each offered illness, to experience it or to support, and toggle
 * sharing; then it sends only the answers that changed. init lays out the rows from top to bottom
 * and stores each row's text position for render, while the buttons draw themselves. Every click
 * changes choice or share and then calls update, which relabels the buttons and enables Done only
 * once every row has an answer. Done sends and closes; Cancel and Escape close without sending,
 * and both return to the parent screen.
 */
package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.net.ConsentAnswerPayload;
import dev.qualeza.mindworks.net.ConsentOfferPayload;
import dev.qualeza.mindworks.net.ShareAnswerPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The per-illness choice screen: for each offered illness, experience it or support. */
public final class ConsentScreen extends Screen {
    private static final int MAX_WIDTH = 360;

    private final Screen parent;
    private final List<ConsentOfferPayload.Entry> offer;
    /** Current choice per offer entry; null = not chosen yet. */
    private final Boolean[] choice;

    private final boolean sharedBefore;
    private boolean share;
    private MultiLineLabel shareDescription = MultiLineLabel.EMPTY;
    private int shareY;
    private Button shareButton;
    private final List<Row> rows = new ArrayList<>();
    private MultiLineLabel intro = MultiLineLabel.EMPTY;
    private int introY;
    private Button done;

    /** Laid-out consent option: name, description, and the two buttons under it. */
    private record Row(Component name, MultiLineLabel description, int y,
                       Button experience, Button support) {}

    ConsentScreen(Screen parent, List<ConsentOfferPayload.Entry> offer, boolean share, boolean first) {
        super(Component.translatable("mindworks.consent.title"));
        this.parent = parent;
        this.offer = offer;
        this.sharedBefore = share;
        this.share = share;
        this.choice = new Boolean[offer.size()];
        // On the first offer nothing is pre-filled; on a reopen, current choices are.
        for (int i = 0; i < offer.size(); i++) {
            ConsentOfferPayload.Entry e = offer.get(i);
            // On a reopen, an entry that is chosen with consents false starts as FALSE, so its
            // support button is marked; an entry that is not chosen stays null even on a reopen.
            this.choice[i] = first ? null : (e.chosen() ? e.consents() : null);
        }
    }

    @Override
    protected void init() {
        rows.clear();
        // The content is at most 360 px wide, with 20 px kept on each side; for a screen 300 px
        // wide, w is 260 and x is 20.
        int w = Math.min(MAX_WIDTH, this.width - 40);
        int x = (this.width - w) / 2;

        // Add rows from top to bottom; the buttons follow the text (their position depends on how
        // many lines it wraps into). The row layout is saved for rendering.
        this.introY = 32;
        this.intro = MultiLineLabel.create(this.font, Component.translatable("mindworks.consent.intro"), w);
        // Lines are 9 px apart, so a two-line intro puts the first row at 32 + 18 + 12 = 62.
        int y = this.introY + this.intro.getLineCount() * 9 + 12;
        for (int i = 0; i < this.offer.size(); i++) {
            ResourceLocation id = this.offer.get(i).illness();
            String key = id.getNamespace() + ".illness." + id.getPath();
            MultiLineLabel description = MultiLineLabel.create(this.font,
                    Component.translatable(key + ".description"), w);

            // Below the name line come 3 px, then the description, then a 4 px gap; a row at 62
            // with three description lines gets its buttons at 62 + 12 + 27 + 4 = 105.
            int buttonsY = y + 9 + 3 + description.getLineCount() * 9 + 4;
            final int index = i;
            // The two buttons split the width with a 4 px gap; for w = 260, each is 128 wide and
            // the second starts at x + 132.
            Button experience = addRenderableWidget(Button.builder(Component.empty(),
                    b -> pick(index, true)).bounds(x, buttonsY, (w - 4) / 2, 20).build());
            Button support = addRenderableWidget(Button.builder(Component.empty(),
                    b -> pick(index, false)).bounds(x + (w + 4) / 2, buttonsY, (w - 4) / 2, 20).build());

            rows.add(new Row(Component.translatable(key + ".name").withStyle(ChatFormatting.BOLD),
                    description, y, experience, support));
            // The next row starts 10 px below these buttons, at 105 + 20 + 10 = 135 in the
            // example.
            y = buttonsY + 20 + 10;
        }

        this.shareY = y;
        this.shareDescription = MultiLineLabel.create(this.font,
                Component.translatable("mindworks.consent.share.description"), w);
        this.shareButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            share = !share;
            update();
        }).bounds(x, y + this.shareDescription.getLineCount() * 9 + 4, w, 20).build());

        // The bottom buttons are at most 150 px wide, sit 2 px to each side of the centre and 30
        // px above the bottom edge.
        int bw = Math.min(150, (w - 4) / 2);
        this.done = addRenderableWidget(Button.builder(Component.translatable("mindworks.consent.done"),
                b -> apply()).bounds(this.width / 2 - bw - 2, this.height - 30, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("mindworks.consent.cancel"),
                b -> onClose()).bounds(this.width / 2 + 2, this.height - 30, bw, 20).build());

        // update must run after every widget exists, because it writes to done and shareButton,
        // and the row buttons start with empty labels.
        update();
    }

    private void pick(int index, boolean experience) {
        choice[index] = experience;
        update();
    }

    /** Pressed-state of the buttons + whether done is allowed (everything chosen). */
    private void update() {
        // The rows and the choice array share an index, since init adds one row per offer entry;
        // with nothing offered, all stays true and Done is active.
        boolean all = true;
        for (int i = 0; i < this.rows.size(); i++) {
            Row row = this.rows.get(i);
            row.experience().setMessage(label("mindworks.consent.experience", Boolean.TRUE.equals(choice[i])));
            row.support().setMessage(label("mindworks.consent.support", Boolean.FALSE.equals(choice[i])));
            all &= choice[i] != null;
        }
        done.active = all;
        shareButton.setMessage(Component.translatable("mindworks.consent.share",
                Component.translatable(share ? "mindworks.consent.share.on" : "mindworks.consent.share.off")));
    }

    /** The selected option is marked green and with angle brackets. */
    private static Component label(String key, boolean selected) {
        return selected
                ? Component.literal("> ").append(Component.translatable(key)).append(" <").withStyle(ChatFormatting.GREEN)
                : Component.translatable(key);
    }

    private void apply() {
        for (int i = 0; i < this.offer.size(); i++) {
            ConsentOfferPayload.Entry e = offer.get(i);
            // Only send actual changes.
            if (choice[i] != null && (!e.chosen() || e.consents() != choice[i])) {
                ClientPlayNetworking.send(new ConsentAnswerPayload(e.illness(), choice[i]));
            }
        }
        // The share answer is compared with the value the screen opened with, not with the last
        // toggle.
        if (share != sharedBefore) {
            ClientPlayNetworking.send(new ShareAnswerPayload(share));
        }
        onClose();
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        context.drawCenteredString(this.font, this.title, this.width / 2, 14, 0xFFFFFF);
        this.intro.renderCentered(context, this.width / 2, this.introY); // the label is positioned from its top

        // Text for the rows laid out in init(), from top to bottom.
        int x = (this.width - Math.min(MAX_WIDTH, this.width - 40)) / 2;
        for (Row row : this.rows) {
            context.drawString(this.font, row.name(), x, row.y(), 0xFFFFFF);
            row.description().renderLeftAligned(context, x, row.y() + 12, 9, 0xC0C0C0);
        }
        this.shareDescription.renderLeftAligned(context, x, this.shareY, 9, 0xC0C0C0);
    }

    @Override
    public void onClose() {
        // When the screen was opened without a parent, setting a null screen returns to the game.
        minecraft.setScreen(parent);
    }
}
