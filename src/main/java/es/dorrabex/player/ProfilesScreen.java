/*
 * Builds the profile picker page: a fixed-height horizontal strip with one card per profile object
 * in the JSON array, followed by a card for adding a new profile. Below it sit buttons for phone
 * setup and backups, a favourites button when a session exists, a hint and a credit line. Profile
 * cards open the details screen for their profile, and the add card opens the source type screen.
 * `ProfileCard` draws each card itself, using the card's colour together with the `lift()` and
 * `hot()` values it reads on every paint. Initial focus goes to the active profile's card if there
 * is one.
 */
package es.dorrabex.player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import org.json.JSONArray;
import org.json.JSONObject;

/** Portada de usuarios: carrusel de tarjetas. */
final class ProfilesScreen extends Pages.ProfilePage {
    /**
     * Card that receives initial focus. It is set to the first profile card, then replaced by any
     * later active card, and falls back to the add card when no profile card was built.
     */
    private Tap first;

    ProfilesScreen(MainWindow window, JSONArray profiles) {
        super(window, Tr.t("Elige un usuario"));
        // The strip's height is fixed at 330 dp for any width. Its preferred width follows the
        // preferred width of its row of cards.
        Strip strip = new Strip() { @Override public int heightForWidth(int width) {
            return Ui.dp(330);
        } @Override public java.awt.Dimension getPreferredSize() {
            java.awt.Dimension s = cards.getPreferredSize();
            return new java.awt.Dimension(s.width, Ui.dp(330));
        }};
        Lin row = strip.cards;
        row.gravity(LP.CENTER_V).pad(10, 0, 10, 0);
        String active = window.profileId();
        // Entries that are not JSON objects are skipped, but `i` still advances. The fallback
        // palette colour therefore follows the array index, not the count of cards built.
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;
            // An explicit "color" value wins. Otherwise the palette cycles by index: with six
            // palette colours, index 7 would take the second one.
            int color = profile.optInt("color", Ui.PROFILE_COLORS[i % Ui.PROFILE_COLORS.length]);
            // `active` is dereferenced here, so this relies on `profileId()` returning a non-null
            // value.
            boolean isActive = active.equals(profile.optString("id"));
            // The name defaults to "Usuario". The type label is XTREAM only when "type" is exactly
            // "xtream"; any other or missing type shows M3U.
            ProfileCard card = new ProfileCard(
                    profile.optString("name", "Usuario"),
                    "xtream".equals(profile.optString("type")) ? Tr.t("XTREAM") : "M3U",
                    color, isActive, false);
            // Pulsar o mantener pulsado un usuario abre sus datos.
            card.onClick(() -> window.push(new ProfileDetailsScreen(window, profile)));
            card.onLong(() -> window.push(new ProfileDetailsScreen(window, profile)));
            row.add(card, LP.dp(250, 310).margins(4, 0, 4, 0));
            // If several cards are active, the last one wins. With none active, the first card
            // built keeps focus.
            if (first == null || isActive) first = card;
        }
        // The add card is always appended last. Its `add` flag makes it paint a plus sign and a
        // dashed circle instead of the avatar.
        ProfileCard add = new ProfileCard(Tr.t("AÑADIR USUARIO"), Tr.t("XTREAM O M3U"),
                0xFF9FB6D6, false, true);
        add.onClick(() -> window.push(new SourceTypeScreen(window)));
        row.add(add, LP.dp(250, 310).margins(4, 0, 4, 0));
        // This is reached only when no profile card was added, because the array is empty or holds
        // no objects.
        if (first == null) first = add;
        Lin carousel = Lin.v().gravity(LP.CENTER_H);
        carousel.add(strip, LP.of(LP.WRAP, LP.WRAP).gravity(LP.CENTER_H));
        body.gravity(LP.CENTER);
        body.add(carousel, LP.of(LP.MATCH, LP.WRAP).margins(0, 20, 0, 6));
        Lin actions = Lin.h().gravity(LP.CENTER_H);
        Btn shareMobile = new Btn(Tr.t("Configurar desde el móvil"), Btn.Style.FLAT,
                () -> window.push(new PhonePairingScreen(window)))
                .size(14).textColor(0xFFCFE0F5).padding(14, 8, 14, 8);
        shareMobile.icon("ic_phone", 20, 0xFF8FDCFF);
        Btn importMobile = new Btn(Tr.t("Copias de seguridad"), Btn.Style.FLAT,
                () -> window.push(new BackupScreen(window)))
                .size(14).textColor(0xFFCFE0F5).padding(14, 8, 14, 8);
        importMobile.icon("ic_backup", 20, 0xFF8FDCFF);
        actions.add(shareMobile, LP.of(LP.WRAP, LP.WRAP).margins(6, 0, 6, 0));
        actions.add(importMobile, LP.of(LP.WRAP, LP.WRAP).margins(6, 0, 6, 0));
        // The label embeds the profile name and the favourites count read at construction, so it
        // does not change while this page stays open.
        if (window.session != null) {
            Btn mine = new Btn(Tr.t("Favoritos de ") + window.profileName()
                    + " (" + window.favorites(null).size() + ")",
                    Btn.Style.FLAT, window::openFavorites)
                    .size(14).textColor(0xFFCFE0F5).padding(14, 8, 14, 8);
            mine.icon("ic_star_line", 20, Neon.AMBER);
            actions.add(mine, LP.of(LP.WRAP, LP.WRAP).margins(6, 0, 6, 0));
        }
        body.add(actions, LP.of(LP.MATCH, LP.WRAP).margins(0, 14, 0, 4));
        // The choice is made on the raw array length, so an array whose entries are all skipped
        // still shows the "tap a profile" hint.
        Txt hint = Pages.text(profiles.length() == 0
                ? Tr.t("Añade tu primer usuario para comenzar")
                : Tr.t("Pulsa un usuario para entrar, ver sus datos o cambiar solo la URL"),
                14, 0xFFA9BBD3).center();
        body.add(hint, LP.of(LP.MATCH, LP.WRAP));
        body.add(new Neon.Credit(), LP.dp(LP.MATCH, 30).margins(0, 24, 0, 0));
    }

    /**
     * This never returns null once the constructor has finished, because the add card is always
     * assigned as the last fallback.
     */
    @Override Component initialFocus() {
        return first;
    }

    /**
     * A clickable card whose fields are all fixed at construction. Its entire look comes from
     * `paintComponent`, and only `lift()` and `hot()` can change between paints.
     */
    static final class ProfileCard extends Tap {
        private final String name;
        private final String type;
        private final int color;
        private final boolean active;
        private final boolean add;

        ProfileCard(String name, String type, int color, boolean active, boolean add) {
            this.name = name;
            this.type = type;
            this.color = color;
            this.active = active;
            this.add = add;
            grow(1.04f);
            // The description text is "name · type", with an "active" suffix for the active card;
            // the add card uses its own label instead.
            describe(add ? Tr.t("Añadir usuario") : name + " · " + type
                    + (active ? Tr.t(" · activo") : ""));
        }

        /**
         * Everything is laid out inside a 16 dp inset. `l` (lift) shifts the gradient, the avatar
         * haze strength and the frame alpha, while `hot` changes the frame tone and stroke width.
         */
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            int margin = Ui.dp(16);
            float x = margin, y = margin;
            float w = getWidth() - margin * 2f;
            float h = getHeight() - margin * 2f;
            float radius = Ui.dpf(16);
            float l = lift();
            boolean hot = hot();
            // `RoundRectangle2D` takes arc diameters, so the radius is doubled.
            RoundRectangle2D shape = new RoundRectangle2D.Float(x, y, w, h, radius * 2, radius * 2);
            // Fondo en degradado radial a partir del color del usuario.
            g2.setPaint(new RadialGradientPaint(
                    x + w / 2f, y + h * 0.38f, Math.max(w, h) * 0.8f,
                    new float[]{0f, 0.6f, 1f},
                    new Color[]{Ui.c(Neon.mix(color, 0xFF050814, add ? 0.86f : 0.66f - 0.10f * l)),
                            Ui.c(Neon.mix(color, 0xFF04060F, 0.88f)),
                            Ui.c(0xFF03050C)}));
            g2.fill(shape);

            // The avatar is the smaller of 52% of the width and 42% of the height. At a scale
            // where one dp equals one pixel, a 250×310 card gives w=218 and h=278, so
            // avatar=min(113.4, 116.8)=113.4.
            float avatar = Math.min(w * 0.52f, h * 0.42f);
            float avatarX = x + (w - avatar) / 2f;
            float avatarY = y + h * 0.12f;
            // The plus arms are 32% of the avatar, about 36 px in the example above, giving a
            // cross about 72 px wide. The dashed circle uses 6 dp dashes and gaps.
            if (add) {
                g2.setColor(Ui.c(0xFFDFE9F7));
                g2.setStroke(new BasicStroke(Ui.dpf(6), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                float cx = x + w / 2f, cy = avatarY + avatar / 2f, arm = avatar * 0.32f;
                g2.drawLine(Math.round(cx - arm), Math.round(cy), Math.round(cx + arm), Math.round(cy));
                g2.drawLine(Math.round(cx), Math.round(cy - arm), Math.round(cx), Math.round(cy + arm));
                g2.setStroke(new BasicStroke(Ui.dpf(2), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                        1f, new float[]{Ui.dpf(6), Ui.dpf(6)}, 0));
                g2.setColor(Ui.c(0x88DFE9F7));
                g2.draw(new java.awt.geom.Ellipse2D.Float(cx - avatar / 2f, avatarY, avatar, avatar));
            } else {
                Neon.haze(g2, avatarX, avatarY, avatar, avatar, avatar / 2f, color,
                        avatar * 0.25f, 0.45f + 0.30f * l);
                Vec.paint(g2, "ic_user_circle", avatarX, avatarY, avatar, Neon.mix(color, Ui.WHITE, 0.25f));
            }

            String shown = name.toUpperCase();
            // `Neon.fit` is given the 12–21 size range and the available width, which is w less 20
            // dp.
            Font nameFont = Neon.fit(shown, Ui.BLACK, 0.02f, 12f, 21f, Math.round(w - Ui.dp(20)));
            // The name baseline sits 22 dp below the avatar plus the font's ascent. The underline
            // and type line below are positioned from this baseline and the font's descent.
            float nameY = avatarY + avatar + Ui.dp(22) + Ui.ascent(nameFont);
            g2.setFont(nameFont);
            Neon.shadowText(g2, shown, x + (w - Ui.width(nameFont, shown)) / 2f, nameY, Neon.TEXT, Ui.dpf(1.5f));
            Neon.underline(g2, x + w / 2f, nameY + Ui.descentOf(nameFont) + Ui.dp(3),
                    Ui.dp(56), Ui.dpf(3), color);

            Font typeFont = Ui.font(11.5f, Ui.BOLD, 0.2f);
            // The type line's baseline is 18 dp below the bottom of the name text, plus its own
            // ascent.
            Neon.centered(g2, type, typeFont, x, w,
                    nameY + Ui.descentOf(nameFont) + Ui.dp(18) + Ui.ascent(typeFont), 0xFFC3CFE0);

            // The badge is pinned 14 dp above the inner bottom edge and centred. Using `badgeH` as
            // the arc size makes its ends fully round.
            if (active) {
                Font badge = Ui.font(11, Ui.BLACK, 0.12f);
                String text = Tr.t("ACTIVO");
                float badgeW = Ui.width(badge, text) + Ui.dp(26);
                float badgeH = Ui.lineHeight(badge) + Ui.dp(6);
                float badgeX = x + (w - badgeW) / 2f, badgeY = y + h - badgeH - Ui.dp(14);
                g2.setColor(Ui.c(0x3328E995));
                g2.fill(new RoundRectangle2D.Float(badgeX, badgeY, badgeW, badgeH, badgeH, badgeH));
                g2.setColor(Ui.c(0xFF28E995));
                g2.fill(new java.awt.geom.Ellipse2D.Float(badgeX + Ui.dp(9), badgeY + badgeH / 2f - Ui.dp(3), Ui.dp(6), Ui.dp(6)));
                g2.setFont(badge);
                g2.setColor(Ui.c(0xFF8FF5C6));
                Ui.text(g2, text, badgeX + Ui.dp(19), badgeY + Ui.dp(3) + Ui.ascent(badge));
            }

            // Marco: más claro si la tarjeta se ilumina; atenuado si no está
            // activa ni es la de añadir.
            int tone = hot ? Neon.mix(color, Ui.WHITE, 0.3f)
                    : (active || add ? color : Neon.dark(color, 0.25f));
            // The stroke is 3 dp when hot and 2.2 dp otherwise. The last argument rises with lift
            // from 0.7 for the active card and from 0.4 for every other card.
            Neon.frame(g2, x, y, w, h, radius, tone, Ui.dpf(hot ? 3 : 2.2f),
                    Ui.dpf(14), active ? 0.7f + 0.4f * l : 0.4f + 0.4f * l);
            g2.dispose();
        }
    }
}
