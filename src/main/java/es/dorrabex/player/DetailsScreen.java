/*
 * Builds and fills the details screen for one catalog entry, either a movie or a series depending
 * on entry.show. The constructor lays out a stack of layers: the backdrop, gradient scrims, a
 * header, and a scrolling body with the poster, text and action row. It then builds provisional
 * buttons and calls load(). load() requests a cached payload and a live payload; each result goes
 * through apply(), which fills the text and images and rebuilds the buttons. For series, apply()
 * stores the SeriesInfo and calls renderSeasons(), which groups episodes into a season Choice and
 * lists one season via showEpisodes(). The fields shown, series and selectedSeason carry this
 * state between rebuilds, and closed makes late async results a no-op.
 */
package es.dorrabex.player;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * The details screen opened for a catalog entry: a backdrop hero with gradient scrims, a poster card
 * with a glow frame, metadata, the action buttons and, for series, a season {@link Choice} with the
 * episode list of the selected season.
 *
 * <p>All data is loaded asynchronously: the cached payload renders first and a fresh call replaces it
 * once it completes.
 */
final class DetailsScreen extends Screen {
  /**
   * Every branch between the movie and series layout and behaviour is chosen from entry.show.
   */
  private final Catalog.Entry entry;
  private final Img backdrop = new Img();
  private final Img poster = new Img();
  private final Txt title, meta, plot, credits;
  private final Lin buttons = Lin.h().gravity(LP.CENTER_V).pad(0, 10, 24, 8);
  /**
   * Both stay null for movies, which is why load() and apply() check episodes before touching the
   * season UI.
   */
  private Lin seasons, episodes; // rebuilt when season data loads
  private Catalog.SeriesInfo series;
  /**
   * Holds the last non-null Details applied, or null until a payload arrives; shown() and the
   * favourite toggle rebuild the buttons from it so the trailer pill survives.
   */
  private Catalog.Details shown;
  /**
   * Stored as the Choice key string and parsed back with Integer.parseInt wherever a season list
   * is looked up.
   */
  private String selectedSeason; // kept across rebuilds; seeded once from the next episode
  private Tap primaryButton;
  /**
   * Set by closed(); both async success callbacks and the error callback return early when it is
   * true.
   */
  private boolean closed;

  DetailsScreen(MainWindow w, Catalog.Entry entry) {
    super(w);
    this.entry = entry;
    Layers layers = new Layers();
    // Solid base under the translucent hero.
    layers.bg((g, cw, ch) -> Neon.background(g, cw, ch, Neon.DIM));
    int accent = entry.show ? Neon.SERIES : Neon.MOVIES;

    // Backdrop hero, dimmed to 62% opacity.
    backdrop.scale(Img.Scale.CROP).alpha(0.62f);
    layers.add(backdrop, LP.of(LP.MATCH, LP.MATCH).margins(260, 0, 0, 0));
    // Three full-size gradient overlays are painted over the backdrop, running left-to-right,
    // bottom-to-top and top-to-bottom.
    layers.add(shade(Ui.Dir.LEFT_RIGHT, Neon.INK, 0xE603060F, 0x8003060F, 0x2203060F),
        Layers.fill());
    layers.add(shade(Ui.Dir.BOTTOM_TOP, Neon.INK, 0xB003060F, 0x0003060F, 0x0003060F),
        Layers.fill());
    layers.add(shade(Ui.Dir.TOP_BOTTOM, 0xCC03060F, 0x0003060F, 0x0003060F, 0x0003060F, 0x0003060F),
        Layers.fill());

    Lin column = Lin.v();
    layers.add(column, Layers.fill());
    column.add(new Pages.Header(w, entry.show ? Tr.t("Serie") : Tr.t("Película"), accent, false),
        LP.of(LP.MATCH, LP.WRAP));

    Lin body = Lin.v().pad(40, 4, 40, 30);
    Scroll scroll = Scroll.vertical(body, true);
    column.add(scroll, LP.of(LP.MATCH, 0, 1));

    // ----- hero: poster + info -----
    Lin hero = Lin.h().pad(0, 18, 0, 0);
    // Chooses the poster size from the frame width in unscaled units; for example, 1280 px at
    // Ui.scale 2 gives 640, which selects the 230x345 dp poster instead of 150x225.
    boolean ultra = w.frame.getWidth() / Ui.scale >= 600;
    poster.scale(Img.Scale.CROP)
        .radius(14)
        .placeholder(entry.show ? "ic_series" : "ic_film", 0x66FFFFFF).url(entry.logo, 420);
    poster.bg((g, pw, ph) -> {
      Neon.haze(g, 0, 0, pw, ph, Ui.dpf(14), accent, Ui.dp(18), 0.55f);
      Ui.box(g, 0, 0, pw, ph, 14, Ui.Dir.TOP_BOTTOM, new int[] { 0xFF0C1F38 }, 0, 0);
    });
    poster.over((g, pw, ph) -> Neon.frame(g, 0, 0, pw, ph, Ui.dpf(14), accent, Ui.dpf(2), Ui.dpf(8), 0.5f));
    hero.add(poster, LP.dp(ultra ? 230 : 150, ultra ? 345 : 225).margins(0, 6, 0, 0));

    Lin info = Lin.v().pad(28, 0, 0, 0);
    title = Txt.of(entry.name, 36, Ui.WHITE, false).lines(2).pad(0, 4, 0, 8)
        .shadow(3, 2, 0xFF000000);
    title.weight(Ui.BLACK);
    info.add(title, LP.of(LP.MATCH, LP.WRAP));
    // The initial label is chosen from entry.kind, while apply() later rebuilds this line from
    // entry.show.
    meta = Txt.of(("movie".equals(entry.kind) ? Tr.t("PELÍCULA") : Tr.t("SERIE")), 14, 0xFFFFD27A, true)
        .letterSpacing(0.06f).pad(0, 6, 0, 8);
    info.add(meta, LP.of(LP.MATCH, LP.WRAP));
    // Shows a loading message when the entry carries no plot; apply() replaces it once Details
    // arrive.
    plot = Txt
        .of(entry.plot == null || entry.plot.isEmpty() ? Tr.t("Cargando información…") : entry.plot,
            16, 0xFFE1E9F4, false)
        .lines(6).spacing(1.15f).pad(0, 6, 0, 6).maxWidthDp(900);
    info.add(plot, LP.of(LP.MATCH, LP.WRAP));
    credits = Txt.of("", 13.5f, 0xFFA9BBD3, false).lines(3).pad(0, 8, 0, 6);
    // Stays hidden until apply() produces non-empty cast or director text.
    credits.setVisible(false);
    info.add(credits, LP.of(LP.MATCH, LP.WRAP));
    Strip actionStrip = new Strip(); // action row
    actionStrip.cards.add(buttons, LP.of(LP.WRAP, LP.WRAP));
    info.add(actionStrip, LP.of(LP.MATCH, LP.WRAP));
    hero.add(info, LP.of(0, LP.WRAP, 1));
    body.add(hero, LP.of(LP.MATCH, LP.WRAP));

    if (entry.show) {
      body.add(
          Txt.of(Tr.t("TEMPORADAS"), 13, 0xFFC98CFF, true).letterSpacing(0.14f).pad(0, 26, 0, 8),
          LP.of(LP.MATCH, LP.WRAP));
      Strip seasonStrip = new Strip(); // season pills
      seasons = seasonStrip.cards;
      body.add(seasonStrip, LP.of(LP.MATCH, LP.WRAP));
      episodes = Lin.v().pad(0, 10, 0, 0);
      body.add(episodes, LP.of(LP.MATCH, LP.WRAP));
      // The skeleton is removed by showEpisodes(), by the empty-series message, or by the load
      // error message.
      episodes.add(new EntriesPanel.SkeletonGrid(true), LP.dp(LP.MATCH, 220)); // placeholder while episodes load
    }
    setRoot(layers);
    // Builds the buttons before any data exists so that primaryButton is set for initialFocus();
    // for a series with no data yet, the label is "Ver episodios".
    detailsButtons(null);
    load();
  }

  /** A gradient layer for the hero scrims. */
  private static javax.swing.JComponent shade(Ui.Dir dir, int... stops) {
    return new javax.swing.JComponent() {
      @Override protected void paintComponent(java.awt.Graphics og) {
        Graphics2D g = (Graphics2D) og;
        g.setPaint(Ui.gradient(dir, 0, 0, getWidth(), getHeight(), stops));
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    };
  }

  @Override String title() {
    return entry.name;
  }

  @Override Component initialFocus() {
    return primaryButton;
  }

  @Override void closed() {
    closed = true;
  }

  // ---- data -----------------------------------------------------------------------------------

  @Override void shown() {
    // Refresh the resume/watched labels when this screen is shown again.
    if (shown != null || series != null) {
      detailsButtons(shown);
      // Restore the episodes of the remembered season unless focus is inside the episode list.
      if (series != null && selectedSeason != null && !Ui.hasFocusIn(episodes))
        showEpisodes(seasonOf(series.episodes, Integer.parseInt(selectedSeason)));
    }
  }

  private void load() {
    Catalog.Client client = app.client();
    if (client == null)
      return;
    // Cached payload first, then the live refresh. Either may return a Details or a SeriesInfo
    // depending on entry.show.
    Async.run(() -> entry.show ? client.seriesInfoCached(entry) : client.detailsCached(entry), r -> {
      if (closed || r == null)
        return;
      if (r instanceof Catalog.SeriesInfo si)
        apply(si.details, si);
      else
        apply((Catalog.Details) r, null);
    }, e -> {
    });
    // The live result is applied whenever the screen is still open, replacing whatever the cached
    // call rendered.
    Async.run(() -> entry.show ? client.seriesInfo(entry) : client.details(entry), r -> {
      if (closed)
        return;
      if (r instanceof Catalog.SeriesInfo si)
        apply(si.details, si);
      else
        apply((Catalog.Details) r, null);
    }, e -> {
      // The error text is only shown when neither payload has been applied, so a visible cached
      // payload stays intact after a failed refresh.
      if (closed || shown != null || series != null)
        return;
      plot.text(Tr.t("No se pudo cargar la ficha. Puedes reproducir igualmente."));
      if (episodes != null) {
        episodes.removeAll();
        episodes.add(
            Pages.text(
                Tr.t("No se pudieron cargar los episodios. ") + (e.getMessage() == null ? "" : e.getMessage()),
                14, Ui.AMBER), LP.of(LP.MATCH, LP.WRAP));
        episodes.revalidate();
      }
    });
  }

  /**
   * d may be null, in which case only the series part and the buttons are updated.
   */
  private void apply(Catalog.Details d, Catalog.SeriesInfo si) {
    if (d != null) {
      shown = d;
      if (!d.title.isEmpty())
        title.text(d.title);
      // With year, duration, rating and genre all present for a movie, this gives "PELÍCULA  ·
      // year  ·  duration  ·  ★ rating  ·  GENRE"; series omit the duration.
      StringBuilder m = new StringBuilder(entry.show ? Tr.t("SERIE") : Tr.t("PELÍCULA"));
      String year = d.year();
      if (!year.isEmpty())
        m.append("  ·  ").append(year);
      // Runtime is shown for movies only.
      String duration = d.durationLabel();
      if (!duration.isEmpty() && !entry.show)
        m.append("  ·  ").append(duration);
      String rating = EntryGrid.ratingText(d.rating);
      if (!rating.isEmpty())
        m.append("  ·  ★ ").append(rating);
      if (!d.genre.isEmpty())
        m.append("  ·  ").append(d.genre.toUpperCase(Locale.ROOT));
      meta.text(m.toString());
      plot.text(d.plot.isEmpty() ? Tr.t("El proveedor no ha enviado sinopsis.") : d.plot);
      // Cast and director are joined with a newline only when both are present, so either one
      // alone produces a single line.
      String cr = (d.cast.isEmpty() ? "" : Tr.t("Reparto: ") + d.cast)
          + (d.director.isEmpty() ? "" : (d.cast.isEmpty() ? "" : "\n") + Tr.t("Dirección: ") + d.director);
      credits.text(cr);
      credits.setVisible(!cr.isEmpty());
      // The details backdrop wins; otherwise the entry logo is used, but only if no backdrop URL
      // has been set yet, so a later payload without one keeps the earlier image.
      if (!d.backdrop.isEmpty())
        backdrop.url(d.backdrop, 720);
      else if (backdrop.url() == null || backdrop.url().isEmpty())
        backdrop.url(entry.logo, 512);
      // The poster is re-requested only when the cover differs from the logo it already shows.
      if (!d.cover.isEmpty() && !d.cover.equals(entry.logo))
        poster.url(d.cover, 420);
    }
    if (si != null && episodes != null) {
      // Assigned before renderSeasons(), which reads series.episodes.
      series = si;
      renderSeasons();
    }
    // Passing a null d rebuilds the row without a trailer pill.
    detailsButtons(d);
    revalidate();
    repaint();
  }

  // ---- buttons --------------------------------------------------------------------------------

  private void detailsButtons(Catalog.Details d) {
    // Focus is checked before removeAll(), because after removal the row no longer contains the
    // focused button.
    boolean hadFocus = Ui.hasFocusIn(buttons); // rebuild keeps focus on the action row
    buttons.removeAll();
    LP act = LP.dp(LP.WRAP, 58).margins(0, 0, 4, 0);
    String pid = app.ownerId();
    if (entry.show) {
      Catalog.Entry next = series == null ? null : nextEpisode(series.episodes);
      // The label carries the next episode's season and episode numbers, floored at 1; for
      // example, season 2 episode 5 with a saved position reads "Continuar T2:E5", and bigButton
      // uppercases it.
      String label = next == null
          ? Tr.t("Ver episodios")
          : (app.store.resumePosition(next, pid) > 0 ? Tr.t("Continuar") : Tr.t("Ver")) + " T"
              + Math.max(1, next.season) + ":E" + Math.max(1, next.episode);
      // With no next episode, the button moves focus to the first episode row if one exists.
      primaryButton = bigButton(label, () -> {
        if (next != null)
          app.play(next, seasonOf(series.episodes, next.season));
        else if (episodes != null && episodes.getComponentCount() > 0)
          episodes.getComponent(0).requestFocusInWindow();
      });
      buttons.add(primaryButton, big(label));
    } else {
      long resume = app.store.resumePosition(entry, pid);
      // The resume position is divided by 60000 to get whole minutes, so 754000 shows "MIN 12".
      String label = resume > 0 ? Tr.t("CONTINUAR · MIN ") + resume / 60000 : Tr.t("REPRODUCIR");
      primaryButton = bigButton(label, () -> app.launchPlayer(entry, resume, Collections.singletonList(entry)));
      buttons.add(primaryButton, big(label));
      // The restart pill appears only when a resume position exists; it launches from 0.
      if (resume > 0)
        buttons.add(Btn.pill(Tr.t("Desde el principio"), "ic_restart", false,
            () -> app.launchPlayer(entry, 0L, Collections.singletonList(entry))), act);
    }
    boolean fav = app.store.isFavorite(entry, pid);
    // After the toggle, the row is rebuilt from shown so the favourite label flips.
    buttons.add(
        Btn.pill(fav ? Tr.t("En favoritos") : Tr.t("Añadir a favoritos"), "ic_star", false,
            () -> app.toggleFavorite(entry, () -> detailsButtons(shown))), act);
    if (d != null && !d.trailer.isEmpty())
      buttons.add(Btn.pill(Tr.t("Tráiler"), "ic_play", false, () -> {
        try {
          // Any failure to build the URI or to open the browser ends in the toast.
          Desktop.getDesktop().browse(new URI(d.trailer));
        } catch (Exception ex) {
          app.toast(Tr.t("No hay aplicación para ver el tráiler"));
        }
      }), act);
    buttons.revalidate();
    buttons.repaint();
    // Focus is requested on the new primary button in a later event so the rebuilt row is laid out
    // first.
    if (hadFocus)
      SwingUtilities.invokeLater(primaryButton::requestFocusInWindow); // restore after layout settles
  }

  /** The action row's tall primary {@link Neon.Button}. */
  private Neon.Button bigButton(String label, Runnable action) {
    Neon.Button b = new Neon.Button(label.toUpperCase(Locale.ROOT), "ic_play_fill",
        entry.show ? Neon.SERIES : Neon.MOVIES, action);
    b.textSize(17);
    b.iconSize(24);
    b.glowDp = 9;
    return b;
  }

  /**
   * Explicit pixel size of a {@link #bigButton}: the label width plus 100dp, and a fixed 54dp height,
   * both extended by the outward glow pad.
   */
  private static LP big(String label) {
    float shadowDp = 9;
    // Half of the glow pad for the 9 dp shadow plus 2 dp, added on every side; this matches glowDp
    // in bigButton.
    int glow = Neon.glowPad(Ui.dpf(shadowDp)) / 2 + Ui.dp(2);
    // The width is measured with the same uppercase text and 17-size font that bigButton renders.
    int w = Ui.width(Ui.font(17, Ui.BLACK, 0.02f), label.toUpperCase(Locale.ROOT)) + Ui.dp(100)
        + glow * 2;
    int h = Ui.dp(54) + glow * 2;
    return LP.of(w, h).margins(0, 0, 2, 0);
  }

  /** The next episode to play: the first one with a resume position, else the one after the last watched. */
  private Catalog.Entry nextEpisode(List<Catalog.Entry> episodesAll) {
    // Any episode with a resume position wins, in list order; otherwise the episode after the last
    // watched one is chosen. For [A, B, C] with only B watched, last is 1 and C is returned; with
    // C watched, last is 2 and the choice wraps to A.
    if (episodesAll == null || episodesAll.isEmpty())
      return null;
    String pid = app.ownerId();
    for (Catalog.Entry e : episodesAll)
      if (app.store.resumePosition(e, pid) > 0)
        return e;
    int last = -1;
    for (int i = 0; i < episodesAll.size(); i++)
      if (app.store.watched(episodesAll.get(i), pid))
        last = i;
    return (last + 1 < episodesAll.size()) ? episodesAll.get(last + 1) : episodesAll.get(0);
  }

  /**
   * Keeps list order and returns an empty list when no episode matches.
   */
  private static List<Catalog.Entry> seasonOf(List<Catalog.Entry> all, int season) {
    List<Catalog.Entry> out = new ArrayList<>();
    for (Catalog.Entry e : all)
      if (e.season == season)
        out.add(e);
    return out;
  }

  // ---- seasons & episodes ---------------------------------------------------------------------

  private void renderSeasons() {
    // A LinkedHashMap keeps seasons in the order of each one's first episode in the list, and that
    // order drives both the pills and the fallback choice.
    java.util.LinkedHashMap<Integer, List<Catalog.Entry>> bySeason = new java.util.LinkedHashMap<>();
    for (Catalog.Entry e : series.episodes)
      bySeason.computeIfAbsent(e.season, k -> new ArrayList<>()).add(e);
    if (bySeason.isEmpty()) {
      episodes.removeAll();
      episodes.add(Pages.text(Tr.t("Esta serie no tiene episodios disponibles."), 14, Ui.AMBER), LP.of(LP.MATCH, LP.WRAP));
      episodes.revalidate();
      return;
    }
    Catalog.Entry next = nextEpisode(series.episodes);
    // Seed the selected season once from the next episode; afterwards keep whatever the user chose.
    if (selectedSeason == null)
      selectedSeason = String.valueOf(next == null ? bySeason.keySet().iterator().next() : next.season);
    // Covers a remembered season that no longer appears in fresh data.
    if (!bySeason.containsKey(Integer.parseInt(selectedSeason)))
      selectedSeason = String.valueOf(bySeason.keySet().iterator().next()); // defensive fallback
    // Rebuild the season pills only when focus is NOT already inside; if it is, the Choice is being
    // navigated and replacing it would snap its selection back to the persisted season.
    if (!Ui.hasFocusIn(seasons) && !Ui.hasFocusIn(episodes)) {
      seasons.removeAll();
      Choice choice = new Choice(true).natural();
      for (int s : bySeason.keySet()) {
        // Negative season numbers are labelled as plain episodes and season 0 as specials.
        String detail = s < 0 ? Tr.t("Episodios")
            : s == 0 ? Tr.t("Especiales") : Tr.t("Temporada ") + s;
        choice.add(String.valueOf(s), detail, bySeason.get(s).size() + Tr.t(" episodios"), Ui.ACCENT);
      }
      choice.select(selectedSeason, false);
      choice.onChange(() -> {
        // Remembering the choice here lets shown() and later renderSeasons() calls restore the
        // same season.
        selectedSeason = choice.selected();
        showEpisodes(bySeason.get(Integer.parseInt(selectedSeason)));
      });
      seasons.add(choice, LP.of(LP.WRAP, LP.WRAP));
      seasons.revalidate();
    }
    // The episode list is always redrawn from the new data, even when the pills were kept.
    showEpisodes(bySeason.get(Integer.parseInt(selectedSeason)));
  }

  private void showEpisodes(List<Catalog.Entry> list) {
    episodes.removeAll();
    // A null list leaves the episode area empty.
    if (list == null)
      return;
    String pid = app.ownerId();
    for (Catalog.Entry e : list) {
      // Episode card: panel fill, a glow frame while hot, and a slight grow on hover.
      Tap row = new Tap();
      row.grow(1.02f);
      row.pad(10, 8, 14, 8);
      row.bg((g, rw, rh) -> {
        Neon.panel(g, 0, 0, rw, rh, Ui.dpf(14), false, Neon.SERIES);
        if (row.hot())
          Neon.frame(g, 0, 0, rw, rh, Ui.dpf(14), 0xFFD59BFF, Ui.dpf(2), Ui.dpf(8), 0.7f);
      });
      Lin r = Lin.h().gravity(LP.CENTER_V);
      row.add(r, LP.of(LP.MATCH, LP.WRAP));
      // The percent and watched flag are read once per render; the row shows them until the next
      // rebuild.
      int pct = app.store.percent(e, pid);
      boolean watched = app.store.watched(e, pid);
      Img thumb = new Img().scale(Img.Scale.CROP).radius(10).placeholder("ic_series", 0x55FFFFFF)
          .url(e.logo, 320);
      thumb.bg((g, tw, th) -> Ui.box(g, 0, 0, tw, th, 10, Ui.Dir.TOP_BOTTOM, new int[] { 0xFF0C1F38 }, 0, 0));
      thumb.over((g, lw, lh) -> {
        if (pct > 0 && !watched) {
          int bh = Ui.dp(5);
          g.setColor(Ui.c(0x99000000));
          g.fillRect(0, lh - bh, lw, bh);
          g.setColor(Ui.c(Neon.RED));
          // The red bar spans pct percent of the thumbnail width; for example, at 176 px and 40
          // percent it is 70 px wide. It is drawn only for partly watched, unfinished episodes.
          g.fillRect(0, lh - bh, lw * pct / 100, bh);
        }
        if (row.hot()) {
          // Play-in-circle hover affordance.
          float d = Ui.dp(36);
          g.setColor(new java.awt.Color(0, 0, 0, 130));
          g.fill(new java.awt.geom.Ellipse2D.Float((lw - d) / 2 - Ui.dp(6), (lh - d) / 2 - Ui.dp(6),
              d + Ui.dp(12), d + Ui.dp(12)));
          Vec.paint(g, "ic_play_fill", (lw - d) / 2, (lh - d) / 2, d, Ui.WHITE);
        }
      });
      r.add(thumb, LP.dp(176, 99));
      Lin t = Lin.v().pad(16, 0, 0, 0);
      t.add(
          Txt.of((e.episode > 0 ? e.episode + ". " : "") + e.name, 15.5f, Ui.WHITE, true)
              .lines(1).pad(0, 6, 0, 6), LP.of(LP.MATCH, LP.WRAP));
      // For example, 2700 seconds at 40 percent, not watched, gives "45 min  ·  Visto al 40 %";
      // the separator is dropped when the duration is unknown.
      String sub = (e.durationSecs > 0 ? (e.durationSecs / 60) + Tr.t(" min") : "")
          + (watched
              ? (e.durationSecs > 0 ? "  ·  " : "") + Tr.t("VISTO")
              : pct > 0
                  ? (e.durationSecs > 0 ? "  ·  " : "") + Tr.t("Visto al ") + pct + " %"
                  : "");
      if (!sub.isEmpty())
        t.add(
            Txt.of(sub, 12, watched ? 0xFF62EFB2 : Ui.META, true)
                .pad(0, 6, 0, 6), LP.of(LP.MATCH, LP.WRAP));
      if (e.plot != null && !e.plot.isEmpty())
        t.add(Txt.of(e.plot, 13, 0xFFB7CDE1, false).lines(2).pad(0, 6, 0, 6),
            LP.of(LP.MATCH, LP.WRAP));
      r.add(t, LP.of(0, LP.WRAP, 1));
      row.describe(Tr.t("Episodio ") + e.episode + ". " + e.name + (watched ? ". Visto" : ""));
      // Playback gets a copy of this season's list alongside the clicked episode.
      row.onClick(() -> app.play(e, new ArrayList<>(list)));
      episodes.add(row, LP.of(LP.MATCH, LP.WRAP).margins(0, 5, 0, 5));
    }
    episodes.revalidate();
    episodes.repaint();
  }
}
