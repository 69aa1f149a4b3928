// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (host program; not served by any registry).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import org.jetbrains.annotations.Nullable;

/** The one concrete component: literal text or a translation key with arguments. */
public final class MutableComponent implements Component {
    private final @Nullable String text;
    private final @Nullable String key;
    private final @Nullable String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(@Nullable String text, @Nullable String key, @Nullable String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent ofTranslatable(String key, @Nullable String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args.clone());
    }

    public MutableComponent append(String more) {
        return append(Component.literal(more));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        this.style = s;
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, fallback, args.clone());
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        appendOwnText(sb);
        for (Component sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }

    private void appendOwnText(StringBuilder out) {
        if (key == null) {
            out.append(text);
            return;
        }
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        String formatted = format(pattern);
        out.append(formatted != null ? formatted : pattern);
    }

    /** Fills {@code %s}, {@code %N$s} and {@code %%}; null when the pattern does not fit the arguments. */
    private @Nullable String format(String pattern) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%') {
                sb.append(c);
                i++;
                continue;
            }
            if (i + 1 >= pattern.length()) return null;
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                sb.append('%');
                i += 2;
            } else if (d == 's') {
                if (next >= args.length) return null;
                sb.append(render(args[next++]));
                i += 2;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 >= pattern.length() || pattern.charAt(j) != '$' || pattern.charAt(j + 1) != 's') return null;
                int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                if (index < 0 || index >= args.length) return null;
                sb.append(render(args[index]));
                i = j + 2;
            } else {
                return null;
            }
        }
        return sb.toString();
    }

    private static String render(@Nullable Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && Objects.equals(fallback, m.fallback) && Arrays.equals(args, m.args)
                && style.equals(m.style) && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, fallback, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        String own = key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return siblings.isEmpty() ? own : own + "+" + siblings;
    }
}
