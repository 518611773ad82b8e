/*
 * A client screen for viewing and editing server-wide power settings as a local draft, which is
 * then sent to the server in one request. Button handlers never change widgets directly. They
 * change fields such as power, ability, search, menu, page and draft and then call rebuildWidgets,
 * which runs init again to rebuild the whole screen. Edits go through put into draft, which holds
 * only values that differ from PowerSettings.snapshot(). Save sends the draft together with the
 * revision it was based on, receive matches each server snapshot against that save and that
 * revision, and tick gives up on a save that gets no reply. A static block loads display names and
 * bindings from two bundled JSON catalogues.
 */
package com.selvonex.selvonex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selvonex.selvonex.ControlHints;
import com.selvonex.selvonex.PowerPresets;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.PowerSettingsNetwork;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Power Settings menu. Edits are client-local draft state until Save.
 */
public final class PowerSettingsScreen extends Screen {
    /**
     * Pairs a shown definition with the top y of its row, so extractRenderState can draw labels
     * and tooltips aligned with the widgets that init placed.
     */
    private record Row(PowerSettings.Definition def, int y) {}

    /**
     * Keys are "power.ability", and values are display names from the catalogues.
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    /**
     * Same "power.ability" keys, mapped to control-hint text that binding passes through
     * ControlHints.text.
     */
    private static final Map<String, String> BINDINGS = new HashMap<>();
    /**
     * Fixed order for the power menu, which lists these entries rather than powers taken from the
     * definitions.
     */
    private static final List<String> POWERS = List.of(
            "global","time","space","spider","punch","status","reality","frostfire","earth","theft","judge","explosion","assembly");

    static {
        // Each top-level key of the catalogue is a power, and its value is an array of rows. Any
        // read or shape error becomes ExceptionInInitializerError, so the class fails to load
        // instead of showing blank names.
        try (InputStream in = PowerSettingsScreen.class.getResourceAsStream(
                "/assets/selvonex/ability_catalog.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in,
                StandardCharsets.UTF_8)).getAsJsonObject();
            root.entrySet().forEach(entry -> entry.getValue().getAsJsonArray().forEach(element -> {
                JsonArray row = element.getAsJsonArray();
                // Row element 0 is the ability id, element 1 its display name and element 2 its
                // binding text.
                NAMES.put(entry.getKey() + "." + row.get(0).getAsString(), row.get(1).getAsString());
                BINDINGS.put(entry.getKey() + "." + row.get(0).getAsString(), row.get(2).getAsString());
            }));
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
        // Fixed bindings for three Assembly abilities, overriding the catalog's entries.
        BINDINGS.put("assembly.leap", "Jump with Legs");
        BINDINGS.put("assembly.slam", "Jump again in midair");
        BINDINGS.put("assembly.flight", "Jump with Wings");
        // Runs after the main catalogue, so a theft name from here overwrites a "theft." name
        // loaded above. Only names are read from it, and each key is built from the object's "id"
        // field.
        try (InputStream in = PowerSettingsScreen.class.getResourceAsStream(
                "/assets/selvonex/theft_catalogue.json")) {
            JsonObject traits = JsonParser.parseReader(new InputStreamReader(in,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            traits.entrySet().forEach(e -> {
                JsonObject j = e.getValue().getAsJsonObject();
                NAMES.put("theft." + j.get("id").getAsString(), j.get("name").getAsString());
            });
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }
    /**
     * The empty check is needed because substring(0, 1) would throw on an empty string. For
     * example, "long_jump" becomes "Long jump".
     */
    public static String title(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT)
                + text.substring(1).replace('_', ' ');
    }
    /**
     * Distinct abilities of the current power, in the iteration order of DEFINITIONS. init relies
     * on this list having a first element.
     */
    private List<String> abilities() {
        return PowerSettings.DEFINITIONS.values().stream().filter(d -> d.power().equals(power))
                .map(PowerSettings.Definition::ability).distinct().toList();
    }
    /**
     * Package-level entry point for the picker screens, which resolves names under the current
     * power.
     */
    final String name(String ability) { return name(power, ability); }
    /** Catalogue display name, with a title-cased fallback. */
    private String name(String powerName, String abilityName) {
        // Without a catalogue entry, the name falls back to the title-cased id, for example
        // "long_jump" shows as "Long jump".
        return NAMES.getOrDefault(powerName + "." + abilityName, title(abilityName));
    }
    private String label(PowerSettings.Definition d) {
        // Only labels that start with "A/D" go through ControlHints.text, and all other labels are
        // shown unchanged.
        return d.label().startsWith("A/D") ? ControlHints.text(d.label()) : d.label();
    }
    final String binding(String a, String fallback) {
        // The fallback also passes through ControlHints.text, so callers get the same treatment
        // whether or not a binding exists.
        return ControlHints.text(BINDINGS.getOrDefault(power + "." + a, fallback));
    }

    /** Server setting keys resolved as exact commands, so a key can never match several rows. */
    private static final Set<String> SETTING_KEYS = PowerSettings.DEFINITIONS.keySet().stream()
            .map(key -> key.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());

    private boolean matches(PowerSettings.Definition d, String query) {
        // The query arrives lowercased and trimmed from init, so it compares directly with the
        // lowercased keys in the set.
        if (SETTING_KEYS.contains(query)) return d.key().equalsIgnoreCase(query);
        // The haystack is lowercased and its underscores become spaces, so a query like
        // "fire_rate", split at the underscore into "fire" and "rate", matches the key through its
        // space-separated form.
        String haystack = (d.power() + " " + name(d.power(), d.ability()) + " " + d.key() + " "
                + d.label() + " " + d.description() + " "
                + ControlHints.description(d.description()).getString())
                .toLowerCase(Locale.ROOT).replace('_', ' ');
        // Every token must appear somewhere in the haystack, and the tokens can match in any
        // order.
        return Arrays.stream(query.split("[\\s._/-]+")).filter(token -> !token.isEmpty())
                .allMatch(haystack::contains);
    }

    private int rank(PowerSettings.Definition d, String query) {
        // An empty query ranks everything 0, so the stable sort in init keeps the order of
        // DEFINITIONS.
        if (query.isEmpty()) return 0;
        String label = label(d).toLowerCase(Locale.ROOT);
        String ability = (title(d.power()) + " " + name(d.power(), d.ability())).toLowerCase(Locale.ROOT);
        String key = d.key().replace('_', ' ');
        // Each token scores 4 if it is in the label, 3 if it is in the power or ability name, 2 if
        // it is in the key, and 1 otherwise, and the scores are added. For example, two tokens
        // both found in the label give 8 and rank above one label hit plus one key hit, which give
        // 6.
        return Arrays.stream(query.split("[\\s._/-]+")).filter(t -> !t.isEmpty())
                .mapToInt(t -> label.contains(t) ? 4 : ability.contains(t) ? 3 : key.contains(t) ? 2 : 1)
                .sum();
    }

    /**
     * The screen restored when this one closes without a pending draft, or after the user confirms
     * discarding it.
     */
    private final Screen parent;
    /**
     * If ability is not among the abilities of power, init replaces it with the power's first
     * ability.
     */
    String power = "global", ability = "gameplay", search = ""; // search overrides ability lookup
    /**
     * A non-blank status replaces the computed footer note. put empties it, so after an edit the
     * footer shows the draft counts again.
     */
    String status = ""; int page; private boolean advanced;
    /** "" = settings list; "powers" / "abilities" / "presets" = menu replacing the list below the
     *  toolbar. */
    private String menu = ""; private int menuPage; private int saveTicks;
    /**
     * Frame and content geometry written by layout at the start of every init, and read by
     * rendering and scrolling.
     */
    private int fx, fy, fw, fh, x, r, w, rowTop, footer, pageRows;
    /**
     * revision is the server revision the draft is based on and is sent with Save. saving lasts
     * from Save until an acknowledgment or the tick timeout. stale means the server moved to a new
     * revision while a draft existed, and it blocks Save.
     */
    private int revision; private boolean editable, saving, stale;
    /**
     * Holds only values that differ from the server snapshot. Insertion order decides the key
     * order of the JSON sent on Save.
     */
    private final Map<String, JsonPrimitive> draft = new LinkedHashMap<>();
    /**
     * Keys whose typed text failed to parse or validate. While this set is not empty, Save stays
     * disabled.
     */
    final Set<String> invalid = new HashSet<>();
    /** Last invalid draft text per key, so a rebuild keeps what the user typed (a server
     *  snapshot can rebuild the screen mid-edit and must not wipe the field). */
    final Map<String, String> invalidText = new HashMap<>();
    /**
     * visible holds every definition that matches, across all pages. rows holds only those on the
     * current page.
     */
    private final List<PowerSettings.Definition> visible = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    /**
     * Kept so updateSave can change their enabled state without a full rebuild.
     */
    private Button saveButton, discardButton;

    /**
     * The snapshot that opens the screen sets the starting revision, editability and message.
     */
    public PowerSettingsScreen(Screen parent, PowerSettingsNetwork.Snapshot packet) {
        super(Component.literal("Power Settings"));
        this.parent = parent; revision = packet.revision(); editable = packet.editable();
        status = packet.message();
    }

    public void receive(PowerSettingsNetwork.Snapshot snapshot) {
        editable = snapshot.editable();
        // The acknowledgment is read before saving is cleared, and it is recognized only by this
        // exact message while a save is pending.
        boolean acknowledged = saving && snapshot.message().equals("Settings saved.");
        saving = false; status = snapshot.message();
        if (acknowledged) {
            draft.clear(); invalid.clear(); invalidText.clear();
            revision = snapshot.revision(); stale = false;
        } else if (draft.isEmpty() && invalid.isEmpty()) {
            revision = snapshot.revision(); stale = false;
        } else if (snapshot.revision() != revision) {
            stale = true;
            status = "Server settings changed. Discard or reopen before saving.";
        }
        // The rebuild applies the new editability and snapshot values to every widget.
        rebuildWidgets();
    }

    private JsonPrimitive value(PowerSettings.Definition d) {
        // An edited value wins, otherwise the current server snapshot value is used.
        return draft.getOrDefault(d.key(), PowerSettings.snapshot().get(d.key()));
    }
    final void put(PowerSettings.Definition d, JsonPrimitive value) {
        // A value equal to the snapshot is removed from the draft, so toggling a setting twice
        // leaves no unsaved change.
        if (value.equals(PowerSettings.snapshot().get(d.key()))) draft.remove(d.key()); else draft.put(d.key(), value);
        invalid.remove(d.key()); invalidText.remove(d.key()); status = ""; updateSave();
    }
    private void updateSave() {
        // Save needs edit rights, no pending save, no stale draft, no invalid fields and at least
        // one change.
        if (saveButton != null) saveButton.active = editable && !saving && !stale && invalid.isEmpty() && !draft.isEmpty();
        // Discard does not need edit rights or a fresh draft, so a stale or view-only draft can
        // always be dropped unless a save is pending.
        if (discardButton != null) discardButton.active = !saving && (!draft.isEmpty() || !invalid.isEmpty());
    }

    private static final int GOLD = 0xFFE5C482, TEXT = 0xFFE0E7EB, MUTED = 0xFF91A5B5;

    private Styled button(String text, int xx, int yy, int ww, int hh, Button.OnPress action) {
        // Returns the added button so callers can set selected, primary, active or a tooltip on
        // it.
        return addRenderableWidget(new Styled(text, xx, yy, ww, hh, action));
    }

    private void layout() {
        // Centered frame capped at 760x440, keeping an 8px margin on smaller screens.
        fw = Math.min(760, width - 16); fh = Math.min(440, height - 16);
        fx = (width - fw) / 2; fy = (height - fh) / 2;
        // For a 427x240 screen: fw=411, fh=224, fx=fy=8, x=18, r=409, w=391, rowTop=88 and
        // footer=208. That leaves (208-36-88)/28 = 3 rows per page.
        x = fx + 10; r = fx + fw - 10; w = r - x; rowTop = fy + 80; footer = fy + fh - 24;
        // Rows fit between the toolbar and the pager above the footer.
        pageRows = Math.max(1, (footer - 36 - rowTop) / 28);
    }
    private int pageRows() { return pageRows; }

    protected void init() {
        // init runs again on every rebuildWidgets, so the lists are cleared. saveButton is nulled
        // so that any updateSave called before the new button exists skips it.
        layout(); rows.clear(); visible.clear(); saveButton = null;
        button("×", r - 16, fy + 8, 16, 16, b -> onClose()).setTooltip(Tooltip.create(Component.literal("Close settings")));

        // The search box loses 20 px when the clear button is shown, which happens only for a
        // non-blank search.
        int more = 58, clear = search.isBlank() ? 0 : 20;
        EditBox query = new EditBox(font, x, fy + 30, w - more - clear - 6, 18, Component.literal("Search all settings"));
        query.setMaxLength(100); query.setHint(Component.literal("Search all " + PowerSettings.DEFINITIONS.size() + " settings…"));
        query.setValue(search);
        query.setResponder(text -> {
            // Ignoring text that equals search means a rebuild happens only when the query really
            // changes.
            if (text.equals(search)) return;
            // The cursor position is read before the rebuild replaces this box. Closing the menu
            // lets the results show.
            int cursor = query.getCursorPosition(); search = text; page = 0; menu = ""; rebuildWidgets();
            // A rebuild creates a new edit box, so explicitly preserve focus across keystrokes.
            children().stream().filter(c -> c instanceof EditBox).findFirst().ifPresent(c -> {
                // The cursor is clamped to the text length so it stays inside the new box's value.
                setFocused(c); ((EditBox) c).setCursorPosition(Math.min(cursor, text.length()));
            });
        });
        addRenderableWidget(query);
        if (clear > 0) button("×", r - more - clear - 3, fy + 30, 18, 18, b -> {
            search = ""; page = 0; rebuildWidgets();
        }).setTooltip(Tooltip.create(Component.literal("Clear search")));
        // Basic mode hides only definitions whose description contains "Source:", and only while
        // browsing, because the search filter at 275 ignores advanced.
        Styled moreButton = button(advanced ? "All fields" : "Basic", r - more, fy + 30, more, 18, b -> {
            advanced = !advanced; page = 0; rebuildWidgets();
        });
        moreButton.selected = advanced;
        moreButton.setTooltip(Tooltip.create(Component.literal("Basic hides technical source parameters while browsing. All fields includes them. Search always checks every setting.")));

        List<String> abilities = abilities();
        // Keeps ability valid after the power changes. getFirst needs the power to have at least
        // one definition.
        if (!abilities.contains(ability)) ability = abilities.getFirst();
        int powerWidth = Math.min(145, w / 3);
        Styled selectPower = button(title(power) + "  v", x, fy + 54, powerWidth, 18, b -> {
            // Each menu button toggles its own menu, and opening any menu resets the menu page.
            menu = menu.equals("powers") ? "" : "powers"; menuPage = 0; rebuildWidgets();
        });
        selectPower.selected = menu.equals("powers");
        selectPower.setTooltip(Tooltip.create(Component.literal("Choose a power directly. Draft edits are kept.")));
        Styled selectAbility = button(search.isBlank() ? name(ability) + "  v" : "Results across all powers", x + powerWidth + 5, fy + 54, w - powerWidth - 5, 18, b -> {
            menu = menu.equals("abilities") ? "" : "abilities"; menuPage = 0; rebuildWidgets();
        });
        // Disabled while searching, because the results then come from all powers and abilities.
        selectAbility.active = search.isBlank();
        selectAbility.selected = menu.equals("abilities");
        selectAbility.setTooltip(Tooltip.create(Component.literal(binding(ability, "Shared settings") + " · Choose an ability directly")));

        String term = search.toLowerCase(Locale.ROOT).trim();
        // An empty term browses the selected power and ability. Any other term searches every
        // definition through matches and sorts the results by rank, highest first.
        PowerSettings.DEFINITIONS.values().stream().filter(d ->
            term.isEmpty() ? d.power().equals(power) && d.ability().equals(ability)
                    && (advanced || !d.description().contains("Source:"))
                           : matches(d, term))
            .sorted(Comparator.comparingInt((PowerSettings.Definition d) -> rank(d, term)).reversed())
            .forEach(visible::add);
        // Ceiling division: 7 results with 3 rows per page give 3 pages. Clamping stops a
        // shrinking result list from leaving page past the end.
        int pages = Math.max(1, (visible.size() + pageRows - 1) / pageRows);
        page = Math.max(0, Math.min(page, pages - 1));

        if (menu.isEmpty()) {
            for (int i = page * pageRows; i < Math.min(visible.size(), (page + 1) * pageRows); i++) {
                PowerSettings.Definition d = visible.get(i); int yy = rowTop + (i - page * pageRows) * 28;
                rows.add(new Row(d, yy));
                // The 72 px control starts 98 px from the right edge, leaving a 6 px gap before
                // the 20 px reset button at r-20.
                int control = r - 98;
                if (d.toggle()) {
                    Styled toggle = button(value(d).getAsBoolean() ? "On" : "Off", control, yy + 4, 72, 20,
                            b -> { put(d, new JsonPrimitive(!value(d).getAsBoolean())); rebuildWidgets(); });
                    toggle.selected = value(d).getAsBoolean(); toggle.active = editable && !saving;
                    toggle.setTooltip(Tooltip.create(ControlHints.description(d.description())));
                } else {
                    EditBox input = new EditBox(font, control, yy + 4, 72, 20, Component.literal(label(d)));
                    // Earlier invalid text is shown first, so a rebuild during typing does not
                    // replace it with the stored value.
                    input.setMaxLength(24); input.setValue(invalidText.getOrDefault(d.key(), value(d).getAsString()));
                    input.setEditable(editable && !saving);
                    input.setTextColor(invalid.contains(d.key()) ? 0xFFF09988
                            : draft.containsKey(d.key()) ? GOLD : TEXT);
                    input.setResponder(text -> {
                        try {
                            // Any RuntimeException, either from parsing or from validate, sends
                            // the text to the invalid branch. A valid edit only recolours the box
                            // and does not rebuild, so focus stays in the field.
                            put(d, d.validate(new JsonPrimitive(Double.parseDouble(text))));
                            input.setTextColor(draft.containsKey(d.key()) ? GOLD : TEXT);
                        } catch (RuntimeException ex) {
                            invalid.add(d.key()); invalidText.put(d.key(), text); input.setTextColor(0xFFF09988);
                            // The hint is built from the definition's own min, max and unit.
                            status = "Enter " + d.min() + "–" + d.max() + " " + d.unit() + " for " + label(d);
                            updateSave();
                        }
                    });
                    // Hover card with the description, allowed range and default.
                    input.setTooltip(Tooltip.create(ControlHints.description(d.description()).copy()
                            .append("\nRange: " + d.min() + "–" + d.max() + " "
                                    + d.unit() + " · default " + d.defaultValue())));
                    addRenderableWidget(input);
                }
                // Goes through put, so a default that equals the server value removes the draft
                // entry instead of adding one.
                Styled reset = button("↶", r - 20, yy + 4, 20, 20, b -> { put(d, d.defaultValue()); rebuildWidgets(); });
                reset.active = editable && !saving; reset.setTooltip(Tooltip.create(Component.literal("Reset " + label(d) + " to " + d.defaultValue())));
            }
            // The page is changed without a bounds check here, because the buttons are disabled at
            // the ends and init clamps the page anyway.
            Styled previous = button("‹", x, footer - 32, 20, 16, b -> { page--; rebuildWidgets(); }); previous.active = page > 0;
            Styled next = button("›", x + 24, footer - 32, 20, 16, b -> { page++; rebuildWidgets(); }); next.active = page < pages - 1;
            Styled reset = button("Reset ability", r - 87, footer - 32, 87, 16, b -> {
                // Covers every definition of the selected ability, including ones hidden in basic
                // mode or on other pages.
                for (PowerSettings.Definition d : PowerSettings.DEFINITIONS.values())
                    if (d.power().equals(power) && d.ability().equals(ability)) put(d, d.defaultValue());
                rebuildWidgets();
            });
            // Disabled during search because the shown rows may then belong to other abilities.
            reset.active = editable && !saving && search.isBlank();
            reset.setTooltip(Tooltip.create(Component.literal("Load defaults for this ability into the draft. Save applies them.")));
        } else {
            buildMenu();
        }

        // Always-visible responsive action row.
        int presetWidth = fw > 450 ? 72 : 60, discardWidth = fw > 450 ? 68 : 56;
        int doneWidth = fw > 450 ? 56 : 44, saveWidth = fw > 450 ? 112 : 92;
        Styled presets = button("Presets", x, footer, presetWidth, 18, b -> { menu = menu.equals("presets") ? "" : "presets"; menuPage = 0; rebuildWidgets(); });
        presets.active = editable && !saving;
        Styled discard = button("Discard", x + presetWidth + 4, footer, discardWidth, 18, b -> {
            // Also takes the client's current revision and clears stale, so discarding is how the
            // user recovers from a stale draft.
            draft.clear(); invalid.clear(); invalidText.clear(); revision = PowerSettings.revision();
            stale = false; status = "Draft discarded."; rebuildWidgets();
        });
        discardButton = discard; discard.active = !saving && (!draft.isEmpty() || !invalid.isEmpty());
        button("Done", r - saveWidth - doneWidth - 4, footer, doneWidth, 18, b -> onClose());
        saveButton = button("Save changes", r - saveWidth, footer, saveWidth, 18, b -> {
            // saveTicks restarts the timeout counted in tick.
            saving = true; saveTicks = 0; status = "Saving…"; JsonObject json = new JsonObject();
            draft.forEach(json::add);
            // The request carries the revision the draft was based on, along with the draft
            // serialized as one JSON object.
            PacketDistributor.sendToServer(new PowerSettingsNetwork.Request(revision, 1, json.toString()));
            // Rebuilding while saving disables the toggles, fields and reset buttons until a reply
            // or the timeout.
            rebuildWidgets();
        });
        ((Styled) saveButton).primary = true; updateSave();
    }

    /** Inline picker list for powers, abilities and presets. */
    private void buildMenu() {
        // Single fixed menu content area; pages show as many rows/columns as fit in that same area.
        List<String> choices = menu.equals("powers") ? POWERS : menu.equals("abilities") ? abilities() : PowerPresets.IDS;
        // Three columns when the frame is at least 560 px wide, otherwise two.
        int cols = fw >= 560 ? 3 : 2;
        int available = footer - 36 - rowTop;
        // Rows of the powers menu shrink to fit every power on one page. With 13 powers in 3
        // columns there are 5 rows, so an available height of 84 gives a step of min(24, 84/5) =
        // 16. Other menus always use 24 px rows and page instead.
        int step = menu.equals("powers") ? Math.min(24, available / ((choices.size() + cols - 1) / cols)) : 24;
        int countRows = Math.max(1, available / step);
        int perPage = cols * countRows;
        int pages = Math.max(1, (choices.size() + perPage - 1) / perPage);
        menuPage = Math.max(0, Math.min(pages - 1, menuPage));
        int cell = (w - (cols - 1) * 4) / cols;
        for (int i = menuPage * perPage; i < Math.min(choices.size(), (menuPage + 1) * perPage); i++) {
            // menu is copied into kind so each handler keeps the menu it was built for.
            String choice = choices.get(i); String kind = menu;
            int index = i;
            String text = kind.equals("powers") ? title(choice) : kind.equals("abilities") ? name(choice) : PowerPresets.LABELS.get(index);
            // The index within the page gives the column (mod cols) and the row (div cols). With 3
            // columns, the 8th entry on a page lands in column 1, row 2.
            Styled b = button(text, x + (i % perPage % cols) * (cell + 4), rowTop + (i % perPage / cols) * step, cell, step - 2, v -> {
                // power is assigned before abilities() is called, so the new ability is the first
                // one of the new power.
                if (kind.equals("powers")) { power = choice; ability = abilities().getFirst(); search = ""; page = 0; menu = ""; rebuildWidgets(); }
                else if (kind.equals("abilities")) { ability = choice; search = ""; page = 0; menu = ""; rebuildWidgets(); }
                else {
                    // The draft is cleared first and each preset value then goes through put, so
                    // values equal to the server snapshot do not enter the draft.
                    Runnable apply = () -> { draft.clear(); invalid.clear(); invalidText.clear();
                        PowerPresets.values(choice).forEach((key, value) -> put(PowerSettings.DEFINITIONS.get(key), value));
                        menu = ""; status = PowerPresets.LABELS.get(index) + " preset loaded · Save to apply"; rebuildWidgets(); };
                    // Loading a preset is refused while a save is pending.
                    if (saving) { status = "Waiting for the save acknowledgment…"; return; }
                    if (draft.isEmpty() && invalid.isEmpty()) apply.run();
                    else minecraft.gui.setScreen(new ConfirmScreen(ok -> { if (ok) apply.run(); minecraft.gui.setScreen(this); },
                            Component.literal("Replace this draft?"),
                            Component.literal("The preset replaces all settings in your draft. Save applies it.")));
                }
            });
            // Preset entries are never marked as selected.
            b.selected = kind.equals("powers") ? choice.equals(power) : kind.equals("abilities") && choice.equals(ability);
            b.setTooltip(Tooltip.create(Component.literal(
                    kind.equals("presets") ? PowerPresets.DETAILS.get(index) + " Changes remain a draft until Save."
                            : kind.equals("abilities") ? text + " · " + binding(choice, "Shared settings") : text)));
        }
        Styled previous = button("‹", x, footer - 32, 20, 16, b -> { menuPage--; rebuildWidgets(); }); previous.active = menuPage > 0;
        Styled next = button("›", x + 24, footer - 32, 20, 16, b -> { menuPage++; rebuildWidgets(); }); next.active = menuPage < pages - 1;
    }

    @Override public void tick() {
        super.tick();
        // After 100 ticks, about five seconds at the normal 20 ticks per second, the pending save
        // is dropped and the user may save again.
        if (saving && ++saveTicks > 100) { saving = false; status = "Save not acknowledged. Try again."; rebuildWidgets(); }
    }

    /**
     * Left empty so the default screen background is not drawn; extractRenderState paints its own
     * dimmed backdrop.
     */
    public void extractBackground(GuiGraphicsExtractor g, int xx, int yy, float delta) {}

    private void outline(GuiGraphicsExtractor g, int xx, int yy, int ww, int hh, int color) {
        // Four 1 px strips, top, bottom, left and right, drawn inside the given box.
        g.fill(xx, yy, xx + ww, yy + 1, color); g.fill(xx, yy + hh - 1, xx + ww, yy + hh, color);
        g.fill(xx, yy, xx + 1, yy + hh, color); g.fill(xx + ww - 1, yy, xx + ww, yy + hh, color);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xCC05090F); g.fill(fx, fy, fx + fw, fy + fh, 0xFF101923);
        outline(g, fx, fy, fw, fh, 0xFF394752); g.fill(fx + 1, fy + 1, fx + fw - 1, fy + 2, 0xFF9E875B);
        g.text(font, "POWER SETTINGS", x, fy + 11, GOLD, false);
        String scope = editable ? "Server-wide" : "View only";
        if (fw > 380) g.text(font, scope, r - 25 - font.width(scope), fy + 11, MUTED, false);
        for (Row row : rows) {
            PowerSettings.Definition d = row.def(); int yy = row.y();
            // Rows with a draft entry get a darker teal fill and a gold left stripe at 413.
            g.fill(x - 2, yy - 1, r + 2, yy + 26, draft.containsKey(d.key()) ? 0xFF20353B : 0xFF182631);
            if (invalid.contains(d.key())) outline(g, x - 2, yy - 1, w + 4, 27, 0xFFAD655A);
            if (draft.containsKey(d.key())) g.fill(x - 2, yy - 1, x, yy + 26, GOLD);
            g.text(font, font.plainSubstrByWidth(label(d), w - 111), x + 4, yy + 3, TEXT, false);
            // Search results show where each setting lives, while browsing shows its unit and
            // default.
            String detail = !search.isBlank() ? title(d.power()) + " › " + name(d.power(), d.ability())
                    : d.unit().isBlank() ? "Default: " + d.defaultValue()
                    : d.unit() + " · default " + d.defaultValue();
            g.text(font, font.plainSubstrByWidth(detail, w - 111), x + 4, yy + 15, MUTED, false);
        }
        if (menu.isEmpty()) {
            int pages = Math.max(1, (visible.size() + pageRows - 1) / pageRows);
            g.text(font, font.plainSubstrByWidth((page + 1) + " / " + pages + " · " + visible.size() + " settings", w - 140), x + 51, footer - 28, MUTED, false);
            if (visible.isEmpty()) {
                g.text(font, "No matching settings", x + 4, rowTop + 7, TEXT, false);
                g.text(font, font.plainSubstrByWidth("Try a power, ability or setting name.", w - 8), x + 4, rowTop + 21, MUTED, false);
            }
        } else g.text(font, "Choose " + (menu.equals("powers") ? "a power" : menu.equals("abilities") ? "an ability" : "a preset") + " · Esc to return", x + 51, footer - 28, MUTED, false);
        // The first match wins: status message, then invalid count, then draft count, then the
        // plain editability hint.
        String note = !status.isBlank() ? status
                : !invalid.isEmpty() ? invalid.size() + " invalid value(s) · fix before saving"
                : !draft.isEmpty() ? draft.size() + " unsaved change(s)"
                : editable ? "Changes apply to the server when saved" : "View only · ask a server operator to edit";
        g.text(font, font.plainSubstrByWidth(note, w), x, footer - 12,
                !invalid.isEmpty() ? 0xFFF09988 : !draft.isEmpty() ? GOLD : MUTED, false);
        // Widgets are drawn after the frame and rows so they appear on top of them.
        super.extractRenderState(g, mx, my, delta);
        if (menu.isEmpty())
            for (Row row : rows) {
                // The hover area stops at r-105, left of the controls at r-98, so row tooltips
                // never cover a control's own tooltip.
                if (mx >= x && mx < r - 105 && my >= row.y() && my < row.y() + 26) {
                    g.setTooltipForNextFrame(font,
                        font.split(Component.literal(title(row.def().power()) + " › " + name(row.def().power(), row.def().ability())
                                + " · " + label(row.def()) + "\n").append(ControlHints.description(row.def().description()))
                                .append("\n" + row.def().key()), Math.min(340, fw - 24)), mx, my);
                }
            }
    }

    @Override public boolean mouseScrolled(double xx, double yy, double sx, double sy) {
        // Only scrolls inside the list area. Scrolling down (sy < 0) moves forward a page, and
        // init clamps any overshoot at either end.
        if (sy != 0 && xx >= x && xx <= r && yy >= rowTop && yy < footer - 36) {
            if (menu.isEmpty()) page += sy < 0 ? 1 : -1; else menuPage += sy < 0 ? 1 : -1;
            rebuildWidgets(); return true;
        }
        return super.mouseScrolled(xx, yy, sx, sy);
    }

    public boolean isPauseScreen() { return false; }
    @Override public void onClose() {
        // Escape first closes an open menu, then waits out a pending save, and only then leaves,
        // asking for confirmation if a draft remains.
        if (!menu.isEmpty()) { menu = ""; rebuildWidgets(); return; }
        if (saving) { status = "Waiting for the save acknowledgment…"; return; }
        if (draft.isEmpty() && invalid.isEmpty()) minecraft.gui.setScreen(parent);
        else minecraft.gui.setScreen(new ConfirmScreen(ok -> {
            if (ok) minecraft.gui.setScreen(parent); else minecraft.gui.setScreen(this);
        }, Component.literal("Discard unsaved changes?"),
           Component.literal("Settings have not been changed on the server.")));
    }

    /** Matte styled button with primary/selected state. */
    private final class Styled extends Button {
        boolean selected, primary;
        Styled(String text, int xx, int yy, int ww, int hh, OnPress action) {
            super(xx, yy, ww, hh, Component.literal(text), action, DEFAULT_NARRATION);
            setTooltip(Tooltip.create(Component.literal(text)));
        }
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            int xx = getX(), yy = getY(), ww = getWidth(), hh = getHeight(), fill = 0xFF1A2834;
            boolean hover = isHoveredOrFocused();
            // primary takes precedence over selected, and selected over hover, for both fill and
            // border.
            if (primary) fill = 0xFF665234;
            else if (selected) fill = 0xFF294340;
            else if (hover && active) fill = 0xFF2B3D4A;
            g.fill(xx, yy, xx + ww, yy + hh, fill);
            outline(g, xx, yy, ww, hh,
                    primary ? 0xFFA88B55 : selected ? 0xFF6DA992 : hover && active ? 0xFF668295 : 0xFF354955);
            // The label is cut to fit 2 px inside each edge, then centred, vertically for an 8 px
            // text line.
            String text = font.plainSubstrByWidth(getMessage().getString(), ww - 4);
            g.text(font, text, xx + (ww - font.width(text)) / 2, yy + (hh - 8) / 2,
                    !active ? 0xFF667782 : primary ? GOLD : selected ? 0xFF9BE0C3 : TEXT, false);
        }
    }
}
