// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** An ordered list of tags. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this.list = new ArrayList<>(); }

    public ListTag(List<Tag> list) { this.list = new ArrayList<>(list); }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.list.add(t.copy());
        return copy;
    }

    @Override public Tag get(int index) { return list.get(index); }

    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }

    @Override public void add(int index, Tag tag) { list.add(index, tag); }

    @Override public Tag remove(int index) { return list.remove(index); }

    @Override public int size() { return list.size(); }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asCompound() : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) { return getCompound(index).orElseGet(CompoundTag::new); }

    public Optional<String> getString(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asString() : Optional.empty();
    }

    public String getStringOr(int index, String fallback) { return getString(index).orElse(fallback); }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asInt() : Optional.empty();
    }

    public int getIntOr(int index, int fallback) { return getInt(index).orElse(fallback); }

    public Optional<Double> getDouble(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asDouble() : Optional.empty();
    }

    public double getDoubleOr(int index, double fallback) { return getDouble(index).orElse(fallback); }

    public Optional<Float> getFloat(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asFloat() : Optional.empty();
    }

    public float getFloatOr(int index, float fallback) { return getFloat(index).orElse(fallback); }

    public Optional<ListTag> getList(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asList() : Optional.empty();
    }

    public ListTag getListOrEmpty(int index) { return getList(index).orElseGet(ListTag::new); }

    @Override public boolean equals(Object o) { return o instanceof ListTag other && list.equals(other.list); }

    @Override public int hashCode() { return list.hashCode(); }

    /**
     * Builds its text with Java's list printing, so elements are separated by a comma and a space;
     * the game's own tag text puts only a comma between list elements.
     */
    @Override public String toString() { return list.toString(); }
}
