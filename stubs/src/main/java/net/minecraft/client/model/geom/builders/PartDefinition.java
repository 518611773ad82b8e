// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** An unbaked part: its boxes, pose and named children. */
public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    public PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = new ArrayList<>(cubes);
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), pose);
        PartDefinition previous = children.put(name, child);
        // A replaced part keeps the children it already had.
        if (previous != null) child.children.putAll(previous.children);
        return child;
    }

    public PartDefinition clearChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new NoSuchElementException("No child " + name);
        return addOrReplaceChild(name, CubeListBuilder.create(), child.partPose);
    }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new NoSuchElementException("No child " + name);
        return child;
    }

    public Map<String, PartDefinition> children() { return children; }

    public PartPose pose() { return partPose; }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, PartDefinition> e : children.entrySet()) {
            ModelPart part = e.getValue().bake(texWidth, texHeight);
            ordered.put(e.getKey(), part);
        }
        List<ModelPart.Cube> built = new ArrayList<>();
        for (CubeDefinition cube : cubes) built.add(cube.bake(texWidth, texHeight));
        ModelPart part = new ModelPart(built, ordered);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
