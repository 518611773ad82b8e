// Stand-in for the host (Brigadier), written from the mod's calls; not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;

    default Collection<String> getExamples() { return List.of(); }
}
