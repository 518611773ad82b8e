/*
 * Writes 16x16 item textures and matching item model JSON for the artifact items into the mod's
 * resource folders. Each sprite comes from a text map of 16 strings, and each character is looked
 * up in a per-artifact palette of ARGB colours; characters with no entry are left transparent.
 * generateAssets loops over both the source and the build resource trees, so each call writes
 * every requested asset twice. generateIfMissing checks the source textures and regenerates only
 * the names whose texture is absent, and main forwards command-line names. All paths are relative
 * to the working directory.
 */
package com.selvonex.selvonex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ArtifactAssetGenerator {
    /**
     * Used in the texture reference inside each model JSON and in generateIfMissing's existence
     * check; generateAssets spells the same namespace out literally in its directory paths.
     */
    private static final String MODID = "selvonex";
    /**
     * The default set when no names are requested, and the set that generateIfMissing checks; each
     * entry needs a matching case in both getPalette and getSpriteMap.
     */
    private static final String[] ARTIFACT_NAMES = {
        "time_artifact", "space_artifact", "spider_artifact", "punch_artifact",
        "status_artifact", "reality_artifact", "frostfire_artifact", "earth_artifact"
    };

    public static void main(String[] args) {
        // With no arguments every artifact is generated; otherwise each argument is taken as an
        // artifact name.
        generateAssets(args);
    }

    /** Generates assets only for artifacts whose texture is missing. */
    public static void generateIfMissing() {
        // Only the texture in the source tree is checked, so a missing model JSON on its own does
        // not trigger regeneration, and a texture that is found skips that name in both trees.
        List<String> missing = new ArrayList<>();
        for (String name : ARTIFACT_NAMES) {
            if (!java.nio.file.Paths.get("src/main/resources/assets", MODID,
                "textures/item/" + name + ".png").toFile().exists()) {
                missing.add(name);
            }
        }
        // The empty check matters because an empty array would make generateAssets fall back to
        // every artifact.
        if (!missing.isEmpty()) generateAssets(missing.toArray(String[]::new));
    }

    public static void generateAssets(String... requested) {
        String[] names = requested.length == 0 ? ARTIFACT_NAMES : requested;
        // Writing to both trees leaves identical copies of each model and texture in the source
        // resources and in the build output resources.
        File[] resourceDirs = {
            new File("src/main/resources/assets/selvonex"),
            new File("build/resources/main/assets/selvonex")
        };

        for (File baseDir : resourceDirs) {
            File modelsDir = new File(baseDir, "models/item");
            File texturesDir = new File(baseDir, "textures/item");
            // mkdirs creates any missing parent folders and just returns false if they already
            // exist, so reruns carry on; a folder that cannot be created shows up later as a
            // caught write error.
            modelsDir.mkdirs();
            texturesDir.mkdirs();

            for (String name : names) {
                // 1. Generate Item Model JSON
                createItemModelJson(new File(modelsDir, name + ".json"), name);

                // 2. Draw and save the 16x16 artifact sprite
                BufferedImage img = createArtifactSprite(name);
                // A failed write is reported and the loop moves on, so one bad file does not stop
                // the other names or the second tree.
                try {
                    ImageIO.write(img, "PNG", new File(texturesDir, name + ".png"));
                } catch (IOException e) {
                    System.err.println("Failed to write texture: " + name + " -> " + e.getMessage());
                }
            }
        }

        System.out.println("Successfully generated 2D models and textures for the requested artifacts!");
    }

    private static void createItemModelJson(File file, String name) {
        // layer0 refers to selvonex:item/<name>, which Minecraft resolves to
        // textures/item/<name>.png, the same file written next to this model; the item/generated
        // parent renders that texture as a flat item sprite.
        String json = "{\n" +
                "  \"parent\": \"minecraft:item/generated\",\n" +
                "  \"textures\": {\n" +
                "    \"layer0\": \"" + MODID + ":item/" + name + "\"\n" +
                "  }\n" +
                "}\n";
        // FileWriter replaces any existing contents, so rerunning overwrites earlier models, and
        // try-with-resources closes the file even when the write throws.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        } catch (IOException e) {
            System.err.println("Failed to write model JSON: " + file.getName() + " -> " + e.getMessage());
        }
    }

    private static BufferedImage createArtifactSprite(String name) {
        // TYPE_INT_ARGB keeps the alpha channel, so '.' pixels and the partly transparent status
        // 'w' stay see-through in the saved PNG.
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // The map and the palette are looked up by the same name, and a map character only gets a
        // colour if that name's palette has an entry for it.
        String[] rows = getSpriteMap(name);
        Map<Character, Integer> pal = getPalette(name);

        // y selects the row string and x the character, so the strings are drawn top to bottom and
        // left to right; only the first 16 characters of each row are read.
        for (int y = 0; y < 16; y++) {
            String row = rows[y];
            for (int x = 0; x < 16; x++) {
                char c = row.charAt(x);
                // For example, time_artifact row 0 at x = 6 is 'B' and becomes 0xFF4A340E, while
                // spider_artifact's lowercase 'b' has no palette entry and falls back to
                // 0x00000000, a fully transparent pixel.
                int argb = pal.getOrDefault(c, 0x00000000);
                img.setRGB(x, y, argb);
            }
        }
        return img;
    }

    private static Map<Character, Integer> getPalette(String name) {
        // A fresh map is built for each call, so the same letter can carry different colours per
        // artifact: 'B' is 0xFF4A340E for time and 0xFF121214 for spider.
        Map<Character, Integer> p = new HashMap<>();
        p.put('.', 0x00000000); // Transparent background

        // Values are 0xAARRGGBB. Every entry is opaque with alpha FF except '.' and status 'w',
        // and a name with no case here leaves only the '.' entry, so all other characters render
        // transparent.
        switch (name) {
            case "time_artifact": // Golden clock, blue face
                p.put('B', 0xFF4A340E); // Deep dark brown border
                p.put('G', 0xFFC99728); // Polished medieval gold
                p.put('Y', 0xFFFFD747); // Yellow highlight
                p.put('W', 0xFFFFF6BD); // Glowing cream highlight
                p.put('c', 0xFF0B4666); // Dark clock shadow
                p.put('C', 0xFF2EB5E6); // Mid blue clock face
                p.put('L', 0xFF85F1FF); // Pale cyan center pivot
                p.put('K', 0xFFFFFFFF); // White clock hand tip
                break;
            case "space_artifact": // Cosmic stars, nebula gradient
                p.put('B', 0xFF140728); // Void border
                p.put('O', 0xFF350F61); // Deep purple void border
                p.put('V', 0xFF6C1DB8); // Royal purple border
                p.put('M', 0xFFB336FF); // Mid purple nebula
                p.put('W', 0xFFFFFFFF); // Glowing white star core
                p.put('R', 0xFFFFBE3B); // Pale orange nebula
                p.put('r', 0xFFD47C15); // Dark orange nebula
                p.put('S', 0xFF70FBFF); // Light blue nebula glow
                break;
            case "spider_artifact": // Dark web, glowing fangs
                p.put('B', 0xFF121214); // Spider black body outline
                p.put('R', 0xFF7D0E1A); // Spider dark red abdomen
                p.put('r', 0xFFC71E30); // Spider red highlight
                p.put('Y', 0xFFFF384C); // Glowing crimson fangs
                p.put('W', 0xFFFFFFFF); // Glowing white eyes
                p.put('S', 0xFFA5B8C7); // Light web strand
                p.put('s', 0xFF586675); // Mid grey web strand
                break;
            case "punch_artifact": // Fist fossil, copper shine
                p.put('B', 0xFF400B0B); // Rock shadow border
                p.put('R', 0xFFB81D1D); // Core red fossil bone
                p.put('r', 0xFFE63939); // Light red bone highlight
                p.put('G', 0xFFD49E1E); // Core copper earth
                p.put('g', 0xFFFFE86E); // Pale gold copper earth
                p.put('W', 0xFFFFFFFF); // White highlight
                p.put('A', 0xFF8AE8FF); // Light cyan highlight
                break;
            case "status_artifact": // Rose, poison mist, sapphire thorns
                p.put('B', 0xFF211D2B); // Deep dark border
                p.put('G', 0xFFC49723); // Gold border
                p.put('g', 0xFFFFDC69); // Light gold highlight
                p.put('P', 0xFF9C27B0); // Poison violet center
                p.put('H', 0xFF22C55E); // Green petal highlight
                p.put('S', 0xFF06B6D4); // Calming blue thorn
                p.put('W', 0xFFFFFFFF); // Stamen white
                // Alpha 0x99 is 153 of 255, about 60 percent opacity, so this pollen colour blends
                // with whatever lies behind the item.
                p.put('w', 0x99FFFFFF); // Pollen light
                break;
            case "reality_artifact": // Cosmic eye portal, cyan and magenta rings
                p.put('B', 0xFF190626); // Portal dark purple outer
                p.put('M', 0xFFFF007F); // Magenta outer glow
                p.put('m', 0xFFB30059); // Dark magenta mid glow
                p.put('C', 0xFF00F0FF); // Portal cyan highlight
                p.put('c', 0xFF008B94); // Dark cyan highlight
                p.put('W', 0xFFFFFFFF); // White portal center
                p.put('V', 0xFF7C3AED); // Violet eye iris
                break;
            case "frostfire_artifact": // Frost and fire sphere
                p.put('B', 0xFF12161F); // Cool dark steel rim
                p.put('I', 0xFF1E6F9F); // Frost deep blue body
                p.put('i', 0xFF38BDF8); // Frost light blue body
                p.put('S', 0xFFBAF0FF); // Frost highlight glow
                p.put('F', 0xFF991B1B); // Dark red fire
                p.put('f', 0xFFEA580C); // Orange fire
                p.put('Y', 0xFFFACC15); // Yellow gold highlight
                p.put('W', 0xFFFFFFFF); // Glowing white sparkle
                break;
            case "earth_artifact": // Grey boulder, amber medallion and moss
                p.put('B', 0xFF23272E); // Rock outer shadow border
                p.put('S', 0xFF4B5563); // Massive foreground boulder
                p.put('s', 0xFF6B7280); // Lighter boulder shade
                p.put('M', 0xFF3F6212); // Moss green
                p.put('A', 0xFFB45309); // Amber medallion rim
                p.put('a', 0xFFF59E0B); // Glowing core center
                p.put('Y', 0xFFFDE68A); // Pale yellow highlight
                p.put('W', 0xFFFFFFFF); // White highlight
                break;
        }
        return p;
    }

    private static String[] getSpriteMap(String name) {
        String[] m = new String[16];
        switch (name) {
            case "time_artifact":
                // The dots inside the C ring are transparent holes rather than face colour; column
                // 8 carries 'L' in rows 5 to 7 and 'K' in row 8, with one more 'L' beside it at
                // column 9.
                m = new String[]{
                    "......BBBB......",
                    ".....BWWYYB.....",
                    "......BGGYB.....",
                    "....BBGGYYBB....",
                    "...BGYBCCBYGB...",
                    "..BGYCCLLCCYGB..",
                    ".BGYCc..L.CcYGB.",
                    ".BGYC...L..CYGB.",
                    ".BGYC...KL.CYGB.",
                    ".BGYC......CYGB.",
                    ".BGYCc....CcYGB.",
                    "..BGYCC..CCYGB..",
                    "...BGYBCCBYGB...",
                    "....BBGGYYBB....",
                    "......BGGYB.....",
                    ".......BBB......"
                };
                break;
            case "space_artifact":
                // Unlike most maps this one touches the sprite's edges: row 5 ends in 'r' at
                // column 15, and rows 6 and 7 start with 'r' and 'R' at column 0.
                m = new String[]{
                    ".......RR.......",
                    ".....rrRRS......",
                    "...BBOOVMMSrr...",
                    "..BOVMMMWMVMRr..",
                    ".BOVMMMMMMMVVRR.",
                    ".OVMWMMMMMMMMVRr",
                    "rrRMMMMMMMMMMVO.",
                    "RR.rMMMMWMMMMVO.",
                    ".rr.SMMMMMMMVO.B",
                    "..RR.rMMMMMVO.B.",
                    "...rr.SMMMMVOB..",
                    "....RR.rVMVOB...",
                    ".....rr.SOOB....",
                    "......RR..B.....",
                    ".......rr.......",
                    "........RR......"
                };
                break;
            case "spider_artifact":
                // The 'W' at row 6, column 12 is the only white pixel in this sprite.
                m = new String[]{
                    "..B..........B..",
                    ".BsB...BB...BsB.",
                    ".BsbB.BrrB.BbsB.",
                    "..BsbBrYYrBbsB..",
                    "...BsBrYYrBsB...",
                    ".BBBsBrrrBsBBB..",
                    "BsssbBrrrBbsWssB",
                    ".BBBsBrrrBsBBB..",
                    "..BsbBrYYrBbsB..",
                    "..BsbBrYYrBbsB..",
                    ".BsbB.BrrB.BbsB.",
                    ".BsB...BrB...BsB.",
                    ".BB....B.B....BB.",
                    "B.......B.......B",
                    "B...............B",
                    ".B.............B."
                };
                break;
            case "punch_artifact":
                // Row 15 is all dots, so the bottom row of this sprite is empty, and the 'A' and
                // 'W' pixels to the right of the outline stand apart from the body.
                m = new String[]{
                    "........WW......",
                    "......WWggWW..A.",
                    "....WWGGggGGB...",
                    "...WGGGGGggGGB..",
                    "..AGGGrrGGGGGB..",
                    ".AGrrRRrrGGGBB..",
                    ".ArRRRRRrrGBB...",
                    "ArRRRRRRRRBB....",
                    ".rRRRRRRRRB..A..",
                    ".rRRRRRRRRB.W...",
                    "..rRRRRRRRBW....",
                    "...BBrrRRRBB....",
                    "....BBrrRRBB....",
                    ".....BBBrrBB....",
                    "......BBBB......",
                    "................"
                };
                break;
            case "status_artifact":
                // Rows 0 and 1 hold a three-pixel 'g' row over a 'G' row at columns 7 to 9. 'W' is
                // opaque while 'w' is partly transparent, and row 15 is left empty.
                m = new String[]{
                    ".......ggg......",
                    ".......GGG......",
                    "......BwwGB.....",
                    "......BwWGB.....",
                    ".....BWwwgGB....",
                    "....BWwPPPPGB...",
                    "...BWwPPWPPPGB..",
                    "..BWwPPHHPPPSGB.",
                    "..BwPHHHHHSSSSB.",
                    ".BwPHHHWWHSSSWB.",
                    ".BwPHHHHHSSSSSB.",
                    ".BwPPHHHSSSWSSB.",
                    "..BwPPSSSSSSSB..",
                    "..BwWWSSSSSSSB..",
                    "...BBBBBBBBBB...",
                    "................"
                };
                break;
            case "reality_artifact":
                // This map is symmetric left to right and top to bottom, so an edit to one
                // quadrant needs mirroring in the other three to keep that shape.
                m = new String[]{
                    "......CCCC......",
                    "....CCWWWWCC....",
                    "...CWWc..cWWC...",
                    "..CWc......cWC..",
                    ".CWc..MMMM..cWC.",
                    ".Cc..MWWWWM..cC.",
                    ".C..MWm..mWM..C.",
                    ".C..Mm....mM..C.",
                    ".C..Mm....mM..C.",
                    ".C..MWm..mWM..C.",
                    ".Cc..MWWWWM..cC.",
                    ".CWc..MMMM..cWC.",
                    "..CWc......cWC..",
                    "...CWWc..cWWC...",
                    "....CCWWWWCC....",
                    "......CCCC......"
                };
                break;
            case "frostfire_artifact":
                m = new String[]{
                    ".......WW.......",
                    ".....BiWWfB.....",
                    "....BiSWWfYB....",
                    "...BiISWWfYYB...",
                    "..BiIISWWffYYB..",
                    ".BiIIISWWfffYYB.",
                    ".BiIIISWWffffYB.",
                    ".BiiIISWWffffYB.",
                    ".BiSSISWWffffYB.",
                    ".BiIIISWWffffYB.",
                    ".BiiIISWWffffYB.",
                    "..BiiISWWfffYB..",
                    "...BiISWWffYB...",
                    "....BiSWWfYB....",
                    ".....BiWWfB.....",
                    ".......WW......."
                };
                break;
            case "earth_artifact":
                // The 'W' at row 6, column 7 is this sprite's only white pixel; moss 'M' appears
                // along the left edge in rows 7 to 9 and at the bottom in row 14.
                m = new String[]{
                    "......SSSS......",
                    "....SSsssSSs....",
                    "...SssBBBBssS...",
                    "..SssBAAYBBssS..",
                    ".SssBAaaYAYBssS.",
                    ".SsBAaaaaaAYBsS.",
                    ".SsBAaaWAaAYBsS.",
                    ".SMAaaaaaaaAYsS.",
                    ".SMMAaaaaaaAYsS.",
                    ".SsMAaaaaaAYBsS.",
                    ".SssBAaaYAAYBsS.",
                    "..SssBAAYAYBssS.",
                    "...SssBAAYBBssS.",
                    "....SSsBBBBsS...",
                    ".....SSMMMSS....",
                    ".......SSS......"
                };
                break;
        }
        return m;
    }
}
