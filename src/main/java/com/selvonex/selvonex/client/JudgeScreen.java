/*
 * Edits one of three saved law slots on the client, starting from a JSON snapshot sent by the
 * server. A draft is copied from a slot into string fields, changed through a searchable catalog
 * list and parameter controls, and sent with the loadout revision it was based on. Each structural
 * change calls rebuildWidgets, which re-runs init, so all state lives in fields and never in
 * widgets. A save sets the saving flag until receive gets a non-blank reply or tick gives up after
 * 100 ticks. extractRenderState draws the panel, law description, page counter, status line and
 * cast cost around the widgets.
 */
package com.selvonex.selvonex.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selvonex.selvonex.ControlHints;
import com.selvonex.selvonex.JudgeCatalog;
import com.selvonex.selvonex.JudgeNetwork;
import com.selvonex.selvonex.JudgeRule;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class JudgeScreen extends Screen {
    /**
     * Panel colours in ARGB, shared by extractRenderState and LawButton.
     */
    private static final int INK = 0xFF101923, PANEL = 0xFF17232F, EDGE = 0xFF2D3C49;
    private static final int GOLD = 0xFFE5C482, TEXT = 0xFFE0E7EB, MUTED = 0xFF8FA3B2, GREEN = 0xFF8ED5AF;
    private JsonObject snapshot;
    /**
     * law's starting value is replaced at once by load(0) in the constructor; page indexes the
     * filtered results, and saveTicks counts ticks while a save waits for a reply.
     */
    private int revision, slot, law = 11, page, pendingSlot, saveTicks;
    private String query = "", category = "All", radius = "16", duration = "20", strength = "4",
            material = "minecraft:stone", target = "Everyone", condition = "Always", message = "", popup = "";
    private String pendingRule = "";
    private boolean dirty, saving;
    private final List<JudgeCatalog.Law> results = new ArrayList<>();
    private final List<Button> saveButtons = new ArrayList<>();
    /**
     * Geometry set by layout on each init and read by init, mouseScrolled and the render methods;
     * rows is how many 19-pixel list rows fit between listTop and listBottom.
     */
    private int fx, fy, fw, fh, lx, lw, rx, rw, top, footer, controls, listTop, listBottom, rows;

    /**
     * The state must hold a loadout with an integer revision and at least one slot, because
     * load(0) reads slot 0 straight away.
     */
    public JudgeScreen(JsonObject state) { super(Component.literal("Judge · Lawbook")); this.snapshot = state; this.revision = state.getAsJsonObject("loadout").get("revision").getAsInt(); load(0); }
    /**
     * Passes the character at index in "ZXC" as a one-character string; an index outside 0–2
     * throws.
     */
    private String binding(int index) { return ControlHints.text("" + "ZXC".charAt(index)); }

    /**
     * Reads slot index from loadout.slots on each call, so it always reflects the latest snapshot
     * rather than the draft.
     */
    private JudgeRule saved(int index) { return JudgeRule.parse(snapshot.getAsJsonObject("loadout").getAsJsonArray("slots").get(index).getAsJsonObject()); }
    /**
     * Returns the first entry of the active array whose slot matches, or null when the array is
     * absent or has no match.
     */
    private JsonObject live(int index) { if (snapshot.has("active")) for (JsonElement entry : snapshot.getAsJsonArray("active")) if (entry.getAsJsonObject().get("slot").getAsInt() == index) return entry.getAsJsonObject(); return null; }

    /**
     * Handles a server snapshot: a snapshot without a loadout closes the screen, and the message
     * field is required.
     */
    public void receive(JsonObject state) {
        if (!state.has("loadout")) { minecraft.gui.setScreen(null); return; }
        snapshot = state; String reply = state.get("message").getAsString();
        // Only a non-blank reply ends a pending save; blank replies just refresh the snapshot.
        if (saving && !reply.isBlank()) {
            saving = false; message = reply;
            // A reply starting "Saved to" counts as success; any other non-blank reply is shown as
            // an error and leaves slot and revision as they were.
            if (reply.startsWith("Saved to")) {
                // The draft stays dirty if it was edited after sending: for example, changing the
                // radius from 16 to 20 while waiting makes rule() differ from pendingRule.
                slot = pendingSlot; dirty = !error().isEmpty() || !pendingRule.equals(rule().json().toString());
                revision = state.getAsJsonObject("loadout").get("revision").getAsInt(); message = "Saved to " + binding(slot) + " · live laws kept";
            }
            rebuildWidgets();
        } else if (!dirty && !saving) revision = state.getAsJsonObject("loadout").get("revision").getAsInt();
    }

    /**
     * Copies the saved slot into the draft strings and clears the dirty flag, message and popup;
     * callers must rebuild widgets themselves.
     */
    private void load(int index) { slot = index; JudgeRule rule = saved(index); law = rule.law(); radius = "" + rule.radius(); duration = "" + rule.seconds(); strength = "" + rule.strength(); material = rule.material(); target = rule.targets(); condition = rule.condition(); dirty = false; message = ""; popup = ""; }
    /**
     * Switching slots with a dirty draft asks first; on confirmation the revision is also taken
     * from the current snapshot, because the old draft's revision no longer applies.
     */
    private void loadSlot(int index) {
        if (dirty) minecraft.gui.setScreen(new ConfirmScreen(ok -> { if (ok) { load(index); revision = snapshot.getAsJsonObject("loadout").get("revision").getAsInt(); } minecraft.gui.setScreen(JudgeScreen.this); }, Component.literal("Discard this draft?"), Component.literal("Load the saved law in " + binding(index) + ". Your live laws stay active.")));
        else { load(index); rebuildWidgets(); }
    }
    /**
     * Parses the draft strings and throws on bad numbers, so callers check error() first; laws
     * without strength or material get a fixed 4 and minecraft:stone.
     */
    private JudgeRule rule() { return new JudgeRule(law, Integer.parseInt(radius), Integer.parseInt(duration), JudgeCatalog.usesStrength(law) ? Double.parseDouble(strength) : 4, target, condition, usesMaterial() ? material : "minecraft:stone"); }
    /**
     * Returns the first failing check, in order radius, time, strength, material, or an empty
     * string. For example, radius "3" gives the range message, while an empty radius fails parsing
     * and asks for a value.
     */
    private String error() {
        try { int value = Integer.parseInt(radius); if (value < 4 || value > 64) return "Radius must be 4–64 blocks"; } catch (RuntimeException ignored) { return "Enter a radius of 4–64 blocks"; }
        try { int value = Integer.parseInt(duration); if (value < 5 || value > 120) return "Time must be 5–120 seconds"; } catch (RuntimeException ignored) { return "Enter a time of 5–120 seconds"; }
        // Double.parseDouble accepts "NaN" and "Infinity", which isFinite rejects.
        if (JudgeCatalog.usesStrength(law)) try { double value = Double.parseDouble(strength); if (!Double.isFinite(value) || value < 1 || value > 20) return "Strength must be 1–20"; } catch (RuntimeException ignored) { return "Enter a strength of 1–20"; }
        // Requires a lowercase namespace:path block ID.
        if (usesMaterial() && !material.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return "Use a block ID such as minecraft:stone";
        return "";
    }
    /**
     * Called after every draft edit; it clears any old reply message and re-checks whether the
     * save buttons can be pressed.
     */
    private void change() { dirty = true; message = ""; refreshSaveButtons(); }
    /**
     * Save buttons are enabled only while the draft is valid and no save is pending.
     */
    private void refreshSaveButtons() { boolean valid = error().isEmpty() && !saving; for (Button button : saveButtons) button.active = valid; }
    /**
     * pendingRule is assigned inside the request arguments, so receive compares against exactly
     * the JSON that was sent.
     */
    private void save(int destination) { if (!error().isEmpty() || saving) return; pendingSlot = destination; saving = true; saveTicks = 0; message = "Saving…"; refreshSaveButtons(); PacketDistributor.sendToServer(new JudgeNetwork.Request(1, destination, revision, pendingRule = rule().json().toString())); }

    private LawButton button(String label, int x, int y, int width, int height, Button.OnPress action) { return addRenderableWidget(new LawButton(label, x, y, width, height, action)); }
    /**
     * setValue runs before setResponder, so filling the box does not mark the draft dirty; every
     * later keystroke writes the backing field and calls change.
     */
    private void field(String label, String value, int x, int y, int width, int max, Consumer<String> update) {
        EditBox box = new EditBox(font, x, y, width, 18, Component.literal(label)); box.setMaxLength(max); box.setValue(value); box.setTextColor(TEXT); box.setTooltip(Tooltip.create(Component.literal(label))); box.setResponder(v -> { update.accept(v); change(); }); addRenderableWidget(box);
    }
    /**
     * Only law ids 56, 57 and 67 show and send a material.
     */
    private boolean usesMaterial() { return Set.of(56, 57, 67).contains(law); }
    /**
     * Example at 854×480: fw 720, fh 410, fx 67, fy 35, lw min(224, 690*36/100=248)=224, rx 313,
     * rw 464, top 109, footer 411, listTop 155, listBottom 387, rows 232/19=12. Heights under 290
     * move the controls up.
     */
    private void layout() { fw = Math.min(720, width - 20); fh = Math.min(410, height - 16); fx = (width - fw) / 2; fy = (height - fh) / 2; lx = fx + 10; lw = Math.max(116, Math.min(224, (fw - 30) * 36 / 100)); rx = lx + lw + 12; rw = fx + fw - 10 - rx; top = fy + 74; footer = fy + fh - 34; controls = top + (fh < 290 ? 43 : 64); listTop = top + 46; listBottom = footer - 24; rows = Math.max(1, (listBottom - listTop) / 19); }

    /**
     * Clearing saveButtons first keeps refreshSaveButtons from touching buttons removed by the
     * previous rebuild.
     */
    @Override protected void init() {
        layout(); saveButtons.clear(); button("×", fx + fw - 23, fy + 7, 16, 16, button -> onClose()).setTooltip(Tooltip.create(Component.literal("Close Lawbook")));
        // Three equal tabs share the frame width, with 2-pixel gaps.
        int slotWidth = (fw - 24) / 3;
        // current is a per-iteration copy so each lambda loads its own slot; the tooltip also
        // names the live law when the slot has one.
        for (int index = 0; index < 3; index++) { int current = index; LawButton choice = button("Slot " + (index + 1) + " · " + binding(index), lx + index * (slotWidth + 2), fy + 35, slotWidth, 29, button -> loadSlot(current)); choice.slotIndex = index; JsonObject active = live(index); String help = "Load " + binding(index) + " · " + saved(index).name(); if (active != null) help += "\nLive: " + JudgeCatalog.get(active.get("law").getAsInt()).name() + ". Saving keeps this law active."; choice.setTooltip(Tooltip.create(Component.literal(help))); }
        // Each keystroke rebuilds the widgets and so replaces this box; the responder refocuses
        // the first EditBox in children and restores the cursor, clamped to the new text length.
        // Calls that leave query unchanged return early.
        int clear = query.isBlank() ? 0 : 20; EditBox search = new EditBox(font, lx, top, lw - clear, 18, Component.literal("Search all laws")); search.setMaxLength(80); search.setHint(Component.literal("Search 100 laws…")); search.setValue(query); search.setResponder(value -> { if (query.equals(value)) return; int cursor = search.getCursorPosition(); query = value; page = 0; rebuildWidgets(); children().stream().filter(child -> child instanceof EditBox).findFirst().ifPresent(child -> { setFocused(child); ((EditBox) child).setCursorPosition(Math.min(cursor, value.length())); }); }); addRenderableWidget(search);
        if (clear > 0) button("×", lx + lw - 18, top, 18, 18, button -> { query = ""; page = 0; rebuildWidgets(); }).setTooltip(Tooltip.create(Component.literal("Clear search")));
        // The category popup takes over the list area as a two-column grid with "All" first;
        // picking one resets to page 0.
        if (popup.equals("categories")) { ArrayList<String> choices = new ArrayList<>(); choices.add("All"); choices.addAll(JudgeCatalog.GROUPS); for (int index = 0; index < choices.size(); index++) { String choice = choices.get(index); LawButton option = button(choice, lx + (index % 2) * (lw / 2 + 1), top + 23 + (index / 2) * (fh < 290 ? 14 : 18), lw / 2 - 1, fh < 290 ? 13 : 17, button -> { category = choice; page = 0; popup = ""; rebuildWidgets(); }); option.selected = category.equals(choice); } }
        else button((category.equals("All") ? "All categories" : category) + "  v", lx, top + 23, lw, 18, button -> { popup = "categories"; rebuildWidgets(); });
        // An empty query splits to a single empty term, which every haystack contains, so all laws
        // match.
        results.clear(); String[] terms = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        // A law is kept when it is in the chosen category and every term is a substring of its
        // lowercased name, description and group.
        for (JudgeCatalog.Law entry : JudgeCatalog.ALL) { String haystack = (entry.name() + " " + entry.description() + " " + entry.group()).toLowerCase(Locale.ROOT); if (!(category.equals("All") || category.equals(entry.group())) || !Arrays.stream(terms).allMatch(haystack::contains)) continue; results.add(entry); }
        // Ceiling division, for example 25 results over 12 rows give 3 pages; page is clamped
        // because a new filter may leave fewer pages.
        int pages = Math.max(1, (results.size() + rows - 1) / rows); page = Math.max(0, Math.min(page, pages - 1));
        // Clicking the law already selected does nothing, which avoids marking an unchanged draft
        // dirty.
        if (!popup.equals("categories")) { for (int index = page * rows; index < Math.min(results.size(), (page + 1) * rows); index++) { JudgeCatalog.Law entry = results.get(index); LawButton row = button(entry.name(), lx, listTop + (index - page * rows) * 19, lw, 18, button -> { if (law != entry.id()) { law = entry.id(); change(); popup = ""; rebuildWidgets(); } }); row.lawIndex = entry.id(); row.selected = law == entry.id(); row.setTooltip(Tooltip.create(Component.literal(entry.group() + " · " + entry.description()))); }
        // The arrows are disabled on the first and last pages.
        LawButton previous = button("‹", lx, listBottom + 3, 20, 17, button -> { page--; rebuildWidgets(); }); previous.active = page > 0; LawButton next = button("›", lx + lw - 20, listBottom + 3, 20, 17, button -> { page++; rebuildWidgets(); }); next.active = page < pages - 1; }
        button("Reset", rx + rw - 35, top, 35, 16, button -> loadSlot(slot)).setTooltip(Tooltip.create(Component.literal("Reload this slot's saved law")));
        // The Who and When popups replace the number fields with a two-column grid; choosing an
        // option closes the popup and marks the draft dirty.
        if (popup.equals("targets") || popup.equals("conditions")) { List<String> choices = popup.equals("targets") ? JudgeRule.TARGETS : JudgeRule.CONDITIONS; String kind = popup; for (int index = 0; index < choices.size(); index++) { String choice = choices.get(index); LawButton option = button(choice, rx + (index % 2) * (rw / 2 + 1), controls + (index / 2) * (fh < 290 ? 16 : 21), rw / 2 - 1, fh < 290 ? 15 : 20, button -> { if (kind.equals("targets")) target = choice; else condition = choice; popup = ""; change(); rebuildWidgets(); }); option.selected = choice.equals(kind.equals("targets") ? target : condition); option.setTooltip(Tooltip.create(Component.literal(choice))); } }
        else { int half = rw / 2, box = Math.min(62, Math.max(30, half - 45)); field("Radius · 4–64 blocks", radius, rx + half - box - 5, controls, box, 2, value -> radius = value); field("Time · 5–120 seconds", duration, rx + rw - box, controls, box, 3, value -> duration = value); button("Who: " + target + "  v", rx, controls + 24, half - 3, 18, button -> { popup = "targets"; rebuildWidgets(); }).setTooltip(Tooltip.create(Component.literal("Who obeys this law? Current: " + target))); button("When: " + condition + "  v", rx + half + 2, controls + 24, half - 2, 18, button -> { popup = "conditions"; rebuildWidgets(); }).setTooltip(Tooltip.create(Component.literal("When does this law apply? Current: " + condition))); if (JudgeCatalog.usesStrength(law)) field("Strength · 1–20 · " + JudgeCatalog.get(law).description(), strength, rx + half - box - 5, controls + 48, box, 8, value -> strength = value); if (usesMaterial()) field("Material block ID · e.g. minecraft:stone", material, rx, controls + 48, rw, 128, value -> material = value); }
        // The button for the loaded slot is marked primary; all three go in saveButtons so their
        // enabled state follows refreshSaveButtons.
        int row = (fw - 24) / 3; for (int index = 0; index < 3; index++) { int current = index; LawButton save = button("Save " + binding(index), lx + index * (row + 2), footer + 9, row, 19, button -> save(current)); save.primary = index == slot; save.setTooltip(Tooltip.create(Component.literal("Save this draft to " + binding(index) + ". Any live law in that slot stays active."))); saveButtons.add(save); } refreshSaveButtons();
    }

    /**
     * A save with no reply is given up after 100 ticks, which re-enables the save buttons.
     */
    @Override public void tick() { super.tick(); if (!saving || ++saveTicks <= 100) return; saving = false; message = "Save not acknowledged. Try again."; refreshSaveButtons(); }
    /**
     * Scrolling over the list moves one page, down for negative input; the last page is
     * (size-1)/rows, for example 25 results and 12 rows give page 2.
     */
    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) { if (vertical != 0 && mx >= lx && mx <= lx + lw && my >= listTop && my <= listBottom && !popup.equals("categories")) { int max = Math.max(0, (results.size() - 1) / rows); page = Math.max(0, Math.min(max, page + (vertical < 0 ? 1 : -1))); rebuildWidgets(); return true; } return super.mouseScrolled(mx, my, horizontal, vertical); }
    /**
     * Left empty so the default background is not drawn; extractRenderState paints its own
     * dimming.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float partial) {}
    /**
     * Draws a one-pixel border as four thin fills: top, bottom, left, right.
     */
    private void outline(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) { graphics.fill(x,y,x+w,y+1,color); graphics.fill(x,y+h-1,x+w,y+h,color); graphics.fill(x,y,x+1,y+h,color); graphics.fill(x+w-1,y,x+w,y+h,color); }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partial) {
        // Draws the dim overlay, shadow, frame, book icon and title; the live count is skipped on
        // frames 440 pixels wide or narrower.
        graphics.fill(0,0,width,height,0xCC05090F); graphics.fill(fx-2,fy+3,fx+fw+2,fy+fh+3,0x88000000); graphics.fill(fx,fy,fx+fw,fy+fh,INK); outline(graphics,fx,fy,fw,fh,EDGE); graphics.fill(fx+1,fy+1,fx+fw-1,fy+2,0xFF8B754C); int bx = lx+1, by = fy+10; graphics.fill(bx,by,bx+6,by+12,0xFF796648); graphics.fill(bx+8,by,bx+14,by+12,0xFFB99C65); graphics.fill(bx+2,by+2,bx+6,by+3,GOLD); graphics.fill(bx+9,by+2,bx+13,by+3,GOLD); graphics.text(font,"LAWBOOK",lx+23,fy+9,GOLD,false); graphics.text(font,"Choose a slot · shape a law · save",lx+23,fy+21,MUTED,false); int active=snapshot.has("active")?snapshot.getAsJsonArray("active").size():0; if(fw>440) graphics.text(font,active+" / 2 live",fx+fw-99,fy+13,active>0?GREEN:MUTED,false);
        // The description is wrapped to the right column and capped at 2 or 4 lines, with a gold
        // ellipsis when lines are cut.
        graphics.fill(rx-7,top-2,rx-6,footer-13,EDGE); JudgeCatalog.Law entry=JudgeCatalog.get(law); graphics.text(font,font.plainSubstrByWidth(entry.name(),rw-42),rx,top+2,GOLD,false); int descriptionY=top+17, maxLines=fh<290?2:4, drawn=0; var description=font.split(Component.literal(entry.description()),rw-3); for(var line:description) { if(drawn>=maxLines) break; graphics.text(font,line,rx,descriptionY+drawn*10,TEXT,false); drawn++; } if(description.size()>maxLines) graphics.text(font,"…",rx+rw-9,descriptionY+(maxLines-1)*10,GOLD,false);
        if(!(popup.equals("targets")||popup.equals("conditions"))) { graphics.text(font,"Radius",rx,controls+5,MUTED,false); graphics.text(font,"Time / s",rx+rw/2+2,controls+5,MUTED,false); if(JudgeCatalog.usesStrength(law)) graphics.text(font,"Strength",rx,controls+53,MUTED,false); }
        // The counter uses the same page maths as init, so it matches the arrow state.
        if(!popup.equals("categories")) { if(results.isEmpty()) { graphics.text(font,"No matching laws",lx+6,listTop+7,MUTED,false); if(rows>2) graphics.text(font,"Try another search",lx+6,listTop+20,MUTED,false); } String counter=(page+1)+" / "+Math.max(1,(results.size()+rows-1)/rows)+" · "+results.size(); graphics.text(font,counter,lx+(lw-font.width(counter))/2,listBottom+7,MUTED,false); }
        // The status shows, in priority order, the validation error, then a reply message, then
        // the draft state. The cost multiplies a PowerSettings value for this slot by the rule's
        // cost scale and rounds up; an invalid draft makes rule() throw, and the cost is then left
        // out. The status is cut to leave room for it.
        String status=!error().isEmpty()?error():!message.isBlank()?message:dirty?"Unsaved draft · live laws stay active":"Save draft to a slot · live laws stay active"; String cost=""; try{cost="Cast: "+(int)Math.ceil(PowerSettings.d("judge.slot"+(slot+1)+".activation_exhaustion")*rule().costScale())+" exhaustion";}catch(RuntimeException ignored){} int available=fw-24-(cost.isEmpty()?0:font.width(cost)+12); graphics.text(font,font.plainSubstrByWidth(status,available),lx,footer-4,!error().isEmpty()?0xFFED9B88:dirty?GOLD:MUTED,false); if(!cost.isEmpty()) graphics.text(font,cost,fx+fw-10-font.width(cost),footer-4,MUTED,false);
        // Widgets are drawn after the panel, then a full description tooltip appears while
        // hovering the description area.
        super.extractRenderState(graphics,mx,my,partial); if(mx>=rx&&mx<rx+rw&&my>=top+17&&my<controls-3&&!popup.equals("categories")) graphics.setTooltipForNextFrame(font,font.split(Component.literal(entry.group()+" · "+entry.description()),Math.min(300,fw-30)),mx,my);
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Closing first dismisses an open popup, then asks before throwing away a dirty draft.
     */
    @Override public void onClose() { if(!popup.isEmpty()) { popup=""; rebuildWidgets(); return; } if(dirty) minecraft.gui.setScreen(new ConfirmScreen(ok->{ if(ok) minecraft.gui.setScreen(null); else minecraft.gui.setScreen(JudgeScreen.this); }, Component.literal("Discard unsaved draft?"), Component.literal("Saved slots and live laws stay unchanged."))); else minecraft.gui.setScreen(null); }

    /**
     * Renders in one of three modes: a slot tab when slotIndex is at least 0, a numbered law row
     * when lawIndex is positive, and otherwise a centred label.
     */
    private final class LawButton extends Button {
        boolean selected, primary; int slotIndex=-1, lawIndex;
        LawButton(String label,int bx,int by,int bw,int bh,OnPress press){super(bx,by,bw,bh,Component.literal(label),press,DEFAULT_NARRATION); setTooltip(Tooltip.create(Component.literal(label)));}
        /**
         * Fill and edge colours are chosen in priority order primary, then current (selected or
         * the loaded slot's tab), then hovered while enabled; a current button that is not primary
         * also gets a gold left bar.
         */
        @Override protected void extractContents(GuiGraphicsExtractor graphics,int mx,int my,float partial){boolean current=selected||slotIndex==slot,hot=isHoveredOrFocused();int x=getX(),y=getY(),w=getWidth(),h=getHeight();int base=primary?0xFF665234:current?0xFF293A45:hot&&active?0xFF263744:PANEL,edge=primary?0xFFA88B55:current?0xFF9E875B:hot&&active?0xFF60798B:EDGE;graphics.fill(x,y,x+w,y+h,base);JudgeScreen.this.outline(graphics,x,y,w,h,edge);if(current&&!primary)graphics.fill(x,y,x+2,y+h,GOLD);int labelColor=!active?0xFF4F626F:primary||current?GOLD:TEXT;
            // Slot tabs leave room for a LIVE tag when the slot is active and show the saved law
            // name under the title; law rows prefix the id padded to two digits.
            if(slotIndex>=0){String title=(slotIndex+1)+" · "+binding(slotIndex);JsonObject isLive=JudgeScreen.this.live(slotIndex);graphics.text(font,font.plainSubstrByWidth(title,w-(isLive==null?12:43)),x+7,y+4,labelColor,false);if(isLive!=null)graphics.text(font,"LIVE",x+w-29,y+4,GREEN,false);graphics.text(font,font.plainSubstrByWidth(JudgeScreen.this.saved(slotIndex).name(),w-14),x+7,y+16,MUTED,false);}else if(lawIndex>0){graphics.text(font,String.format(Locale.ROOT,"%02d",lawIndex),x+6,y+5,current?GOLD:MUTED,false);graphics.text(font,font.plainSubstrByWidth(getMessage().getString(),w-31),x+25,y+5,labelColor,false);}else{String text=font.plainSubstrByWidth(getMessage().getString(),w-4);graphics.text(font,text,x+(w-font.width(text))/2,y+(h-8)/2,labelColor,false);}}
    }
}
