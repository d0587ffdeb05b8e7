/*
 * Holds a set of long values made by ColorKt.Color from numeric literals, plus ten Brush style objects that
 * the static block builds from them and from more literals. Every value is computed once, when the
 * class initialises, and is then shared through static fields and through getters on INSTANCE.
 * Three styles (fade, highlight, warm) come from DanmakuBrushes.verticalStops with offset and colour pairs;
 * the others come from horizontal, linear or vertical with plain colours. Several styles read the long fields, so editing
 * one of those fields can change a style as well.
 */
package app.tv.ui;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.ColorKt;
import kotlin.Pair;

public final class DanmakuTheme {

    /**
     * The getters below are instance methods that return static fields, so callers reach them
     * through this shared object and always get the same values.
     */
    public static final DanmakuTheme INSTANCE = new DanmakuTheme();

    /**
     * Java runs static initialisers in text order, and these are not compile-time constants. The
     * static block reads colorStartGradient, colorIvory, colorAmber, colorPale and the header
     * fields, so those declarations must stay above the block.
     */
    public static final long colorAccent = ColorKt.Color(3960279843L);
    /**
     * Feeds both amberStyle and glowStyle. primaryStyle repeats the same literal on its own.
     */
    public static final long colorAmber = ColorKt.Color(4281908728L);
    /**
     * Has no initialiser; like every Brush field here, the static block assigns it exactly once.
     */
    public static final Brush amberStyle;
    public static final long colorBright = ColorKt.Color(4294375935L);
    public static final long colorCream = ColorKt.Color(4290007817L);
    public static final long colorDeepGlow = ColorKt.Color(4289246926L);
    public static final long colorDeepGreen = ColorKt.Color(4280468830L);
    public static final long colorDimmed = ColorKt.Color(3356168224L);
    public static final long colorEndGradient = ColorKt.Color(4278453771L);
    public static final long colorGhost = ColorKt.Color(821403147);
    /**
     * Used as the middle colour of amberStyle, so editing it also changes that style.
     */
    public static final long colorHeaderDark = ColorKt.Color(4283399423L);
    /**
     * Used by both amberStyle and glowStyle.
     */
    public static final long colorHeaderMid = ColorKt.Color(4287323382L);
    /**
     * colorIvory, colorSnow and colorCream, in that order, are the colours of mutedStyle.
     */
    public static final long colorIvory = ColorKt.Color(4294829706L);
    public static final long colorMidGradient = ColorKt.Color(4278585619L);
    public static final long colorMistDark = ColorKt.Color(587202559);
    public static final long colorMistDeep = ColorKt.Color(1040187391);
    public static final long colorMistLight = ColorKt.Color(1029405951);
    public static final long colorMuted = ColorKt.Color(2903051804L);
    public static final long colorOutline = ColorKt.Color(2785281547L);
    /**
     * The first colour of glowStyle.
     */
    public static final long colorPale = ColorKt.Color(4292273919L);
    public static final long colorPaper = ColorKt.Color(4294677052L);
    public static final long colorPrimaryDark = ColorKt.Color(3592037696L);
    public static final long colorPrimaryLight = ColorKt.Color(3591510574L);
    public static final long colorSand = ColorKt.Color(4285431450L);
    public static final long colorSecondary = ColorKt.Color(3945150042L);
    public static final long colorShadowTint = ColorKt.Color(1124073471);
    public static final long colorSnow = ColorKt.Color(4294286859L);
    public static final long colorSoft = ColorKt.Color(4293870660L);
    /**
     * colorStartGradient, colorMidGradient and colorEndGradient are the three stops of fadeStyle,
     * at offsets 0, 0.42 and 1.
     */
    public static final long colorStartGradient = ColorKt.Color(4279376952L);
    public static final long colorTertiary = ColorKt.Color(3087733026L);
    public static final long colorWarm = ColorKt.Color(4286358527L);
    public static final Brush fadeStyle;
    public static final Brush glowStyle;
    public static final Brush highlightStyle;
    public static final Brush mutedStyle;
    public static final Brush outlineStyle;
    public static final Brush primaryStyle;
    public static final Brush secondaryStyle;
    public static final Brush shadowStyle;
    public static final Brush tertiaryStyle;
    public static final Brush warmStyle;

    static {
        // Every builder call below takes this same factory as its first argument, then the colour
        // data, then the same trailing arguments, ending in 14 and null.
        Brush.Companion brushStyleFactory = Brush.Companion;
        
        // Each pair links a Float offset to a wrapped colour. Every pair array in this block lists
        // its offsets rising from 0 to 1, here 0, 0.42 and 1.
        Pair<Float, Long> pairA = new Pair<>(0.0f, colorStartGradient);
        Pair<Float, Long> pairB = new Pair<>(0.42f, colorMidGradient);
        Pair<Float, Long> pairC = new Pair<>(1.0f, colorEndGradient);
        fadeStyle = DanmakuBrushes.verticalStops(brushStyleFactory, new Pair[]{pairA, pairB, pairC});

        // aurora and coral are written inline rather than read from fields, so no getter exposes
        // them.
        long aurora = ColorKt.Color(4283137023L);
        long coral = ColorKt.Color(4286340351L);
        // Same literal as colorAmber but written again, so editing colorAmber leaves primaryStyle
        // unchanged.
        long amber = ColorKt.Color(4281908728L);
        primaryStyle = DanmakuBrushes.horizontal(brushStyleFactory, new long[]{aurora, coral, amber});

        long mint = ColorKt.Color(4285241087L);
        long skyLight = ColorKt.Color(4287852799L);
        long skyDeep = ColorKt.Color(4283878642L);
        secondaryStyle = DanmakuBrushes.horizontal(brushStyleFactory, new long[]{mint, skyLight, skyDeep});

        // tertiaryStyle is the only list style here with two colours instead of three.
        long violet = ColorKt.Color(3863969023L);
        long cyanGlow = ColorKt.Color(3866844415L);
        tertiaryStyle = DanmakuBrushes.horizontal(brushStyleFactory, new long[]{violet, cyanGlow});

        long mutedIvory = colorIvory;
        long mutedSnow = colorSnow;
        long mutedCream = colorCream;
        // mutedStyle, outlineStyle and glowStyle use linear (the offsets default); horizontal and vertical take
        // float zeros in the same positions.
        mutedStyle = DanmakuBrushes.linear(brushStyleFactory, new long[]{mutedIvory, mutedSnow, mutedCream});

        // Stops at 0, 0.5 and 1, all from inline literals, so no colour field affects
        // highlightStyle.
        Pair<Float, Long> highlightA = new Pair<>(0.0f, ColorKt.Color(3625197110L));
        Pair<Float, Long> highlightB = new Pair<>(0.5f, ColorKt.Color(3356168481L));
        Pair<Float, Long> highlightC = new Pair<>(1.0f, ColorKt.Color(3590917401L));
        highlightStyle = DanmakuBrushes.verticalStops(brushStyleFactory, new Pair[]{highlightA, highlightB, highlightC});

        long outlineLight = ColorKt.Color(3205635124L);
        long outlineMist = ColorKt.Color(3003846688L);
        long outlineSoft = ColorKt.Color(3172276016L);
        outlineStyle = DanmakuBrushes.linear(brushStyleFactory, new long[]{outlineLight, outlineMist, outlineSoft});

        long shadowMist = ColorKt.Color(3037467430L);
        long shadowSoft = ColorKt.Color(2903117856L);
        long shadowGhost = ColorKt.Color(3037926957L);
        shadowStyle = DanmakuBrushes.horizontal(brushStyleFactory, new long[]{shadowMist, shadowSoft, shadowGhost});

        // Built with ColorKt.Color and int literals, like the mist and ghost fields, and its middle stop
        // sits at 0.35 rather than 0.42 or 0.5.
        Pair<Float, Long> warmA = new Pair<>(0.0f, ColorKt.Color(1725754367));
        Pair<Float, Long> warmB = new Pair<>(0.35f, ColorKt.Color(780904703));
        Pair<Float, Long> warmC = new Pair<>(1.0f, ColorKt.Color(419430399));
        warmStyle = DanmakuBrushes.verticalStops(brushStyleFactory, new Pair[]{warmA, warmB, warmC});

        // Despite the local names amberMid and amberDark, the second and third colours are
        // colorHeaderDark and colorHeaderMid, so this style follows those two fields.
        long amberLight = colorAmber;
        long amberMid = colorHeaderDark;
        long amberDark = colorHeaderMid;
        // The only style built with l.
        amberStyle = DanmakuBrushes.vertical(brushStyleFactory, new long[]{amberLight, amberMid, amberDark});

        // Shares colorAmber and colorHeaderMid with amberStyle, but in a different order and with
        // colorPale first.
        long glowPale = colorPale;
        long glowAmber = colorAmber;
        long glowMid = colorHeaderMid;
        glowStyle = DanmakuBrushes.linear(brushStyleFactory, new long[]{glowPale, glowAmber, glowMid});
    }

    public final Brush getAmberStyle() {
        return amberStyle;
    }

    public final long getColorAccent() {
        return colorAccent;
    }

    public final long getColorAmber() {
        return colorAmber;
    }

    public final long getColorBright() {
        return colorBright;
    }

    public final long getColorDeepGlow() {
        return colorDeepGlow;
    }

    public final long getColorDeepGreen() {
        return colorDeepGreen;
    }

    public final long getColorEndGradient() {
        return colorEndGradient;
    }

    public final long getColorGhost() {
        return colorGhost;
    }

    public final long getColorHeaderDark() {
        return colorHeaderDark;
    }

    public final long getColorIvory() {
        return colorIvory;
    }

    public final long getColorMidGradient() {
        return colorMidGradient;
    }

    public final long getColorMistDark() {
        return colorMistDark;
    }

    public final long getColorMistDeep() {
        return colorMistDeep;
    }

    public final long getColorMistLight() {
        return colorMistLight;
    }

    public final long getColorMuted() {
        return colorMuted;
    }

    public final long getColorOutline() {
        return colorOutline;
    }

    public final long getColorPale() {
        return colorPale;
    }

    public final long getColorPaper() {
        return colorPaper;
    }

    public final long getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public final long getColorPrimaryLight() {
        return colorPrimaryLight;
    }

    public final long getColorSand() {
        return colorSand;
    }

    public final long getColorSecondary() {
        return colorSecondary;
    }

    public final long getColorShadowTint() {
        return colorShadowTint;
    }

    public final long getColorSnow() {
        return colorSnow;
    }

    public final long getColorSoft() {
        return colorSoft;
    }

    public final long getColorTertiary() {
        return colorTertiary;
    }

    public final long getColorWarm() {
        return colorWarm;
    }

    public final Brush getFadeStyle() {
        return fadeStyle;
    }

    public final Brush getGlowStyle() {
        return glowStyle;
    }

    public final Brush getHighlightStyle() {
        return highlightStyle;
    }

    public final Brush getMutedStyle() {
        return mutedStyle;
    }

    public final Brush getOutlineStyle() {
        return outlineStyle;
    }

    public final Brush getPrimaryStyle() {
        return primaryStyle;
    }

    public final Brush getSecondaryStyle() {
        return secondaryStyle;
    }

    public final Brush getShadowStyle() {
        return shadowStyle;
    }

    public final Brush getTertiaryStyle() {
        return tertiaryStyle;
    }

    public final Brush getWarmStyle() {
        return warmStyle;
    }
}
