/*
 * Holds a set of long values made by w0_2 from numeric literals, plus ten j0_2 style objects that
 * the static block builds from them and from more literals. Every value is computed once, when the
 * class initialises, and is then shared through static fields and through getters on INSTANCE.
 * Three styles (fade, highlight, warm) come from j0_2.a_2.m with arrays of offset and value pairs;
 * the others come from c, g or l with plain lists. Several styles read the long fields, so editing
 * one of those fields can change a style as well.
 */
package app.tv.ui;

import U.j0_2;
import U.u0_2;
import U.w0_2;
import d3.k_2;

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
    public static final long colorAccent = w0_2.d(3960279843L);
    /**
     * Feeds both amberStyle and glowStyle. primaryStyle repeats the same literal on its own.
     */
    public static final long colorAmber = w0_2.d(4281908728L);
    /**
     * Has no initialiser; like every j0_2 field here, the static block assigns it exactly once.
     */
    public static final j0_2 amberStyle;
    public static final long colorBright = w0_2.d(4294375935L);
    public static final long colorCream = w0_2.d(4290007817L);
    public static final long colorDeepGlow = w0_2.d(4289246926L);
    public static final long colorDeepGreen = w0_2.d(4280468830L);
    public static final long colorDimmed = w0_2.d(3356168224L);
    public static final long colorEndGradient = w0_2.d(4278453771L);
    public static final long colorGhost = w0_2.b(821403147);
    /**
     * Used as the middle colour of amberStyle, so editing it also changes that style.
     */
    public static final long colorHeaderDark = w0_2.d(4283399423L);
    /**
     * Used by both amberStyle and glowStyle.
     */
    public static final long colorHeaderMid = w0_2.d(4287323382L);
    /**
     * colorIvory, colorSnow and colorCream, in that order, are the colours of mutedStyle.
     */
    public static final long colorIvory = w0_2.d(4294829706L);
    public static final long colorMidGradient = w0_2.d(4278585619L);
    public static final long colorMistDark = w0_2.b(587202559);
    public static final long colorMistDeep = w0_2.b(1040187391);
    public static final long colorMistLight = w0_2.b(1029405951);
    public static final long colorMuted = w0_2.d(2903051804L);
    public static final long colorOutline = w0_2.d(2785281547L);
    /**
     * The first colour of glowStyle.
     */
    public static final long colorPale = w0_2.d(4292273919L);
    public static final long colorPaper = w0_2.d(4294677052L);
    public static final long colorPrimaryDark = w0_2.d(3592037696L);
    public static final long colorPrimaryLight = w0_2.d(3591510574L);
    public static final long colorSand = w0_2.d(4285431450L);
    public static final long colorSecondary = w0_2.d(3945150042L);
    public static final long colorShadowTint = w0_2.b(1124073471);
    public static final long colorSnow = w0_2.d(4294286859L);
    public static final long colorSoft = w0_2.d(4293870660L);
    /**
     * colorStartGradient, colorMidGradient and colorEndGradient are the three stops of fadeStyle,
     * at offsets 0, 0.42 and 1.
     */
    public static final long colorStartGradient = w0_2.d(4279376952L);
    public static final long colorTertiary = w0_2.d(3087733026L);
    public static final long colorWarm = w0_2.d(4286358527L);
    public static final j0_2 fadeStyle;
    public static final j0_2 glowStyle;
    public static final j0_2 highlightStyle;
    public static final j0_2 mutedStyle;
    public static final j0_2 outlineStyle;
    public static final j0_2 primaryStyle;
    public static final j0_2 secondaryStyle;
    public static final j0_2 shadowStyle;
    public static final j0_2 tertiaryStyle;
    public static final j0_2 warmStyle;

    static {
        // Every builder call below takes this same factory as its first argument, then the colour
        // data, then the same trailing arguments, ending in 14 and null.
        j0_2.a_2 brushStyleFactory = j0_2.b;
        
        // Each pair links a Float offset to a wrapped colour. Every pair array in this block lists
        // its offsets rising from 0 to 1, here 0, 0.42 and 1.
        k_2 pairA = d3.r_2.a(Float.valueOf(0.0f), u0_2.g(colorStartGradient));
        k_2 pairB = d3.r_2.a(Float.valueOf(0.42f), u0_2.g(colorMidGradient));
        k_2 pairC = d3.r_2.a(Float.valueOf(1.0f), u0_2.g(colorEndGradient));
        fadeStyle = j0_2.a_2.m(brushStyleFactory, new k_2[]{pairA, pairB, pairC}, 0.0f, 0.0f, 0, 14, (Object) null);

        // aurora and coral are written inline rather than read from fields, so no getter exposes
        // them.
        u0_2 aurora = u0_2.g(w0_2.d(4283137023L));
        u0_2 coral = u0_2.g(w0_2.d(4286340351L));
        // Same literal as colorAmber but written again, so editing colorAmber leaves primaryStyle
        // unchanged.
        u0_2 amber = u0_2.g(w0_2.d(4281908728L));
        primaryStyle = j0_2.a_2.c(brushStyleFactory, e3.r_2.o(new u0_2[]{aurora, coral, amber}), 0.0f, 0.0f, 0, 14, (Object) null);

        u0_2 mint = u0_2.g(w0_2.d(4285241087L));
        u0_2 skyLight = u0_2.g(w0_2.d(4287852799L));
        u0_2 skyDeep = u0_2.g(w0_2.d(4283878642L));
        secondaryStyle = j0_2.a_2.c(brushStyleFactory, e3.r_2.o(new u0_2[]{mint, skyLight, skyDeep}), 0.0f, 0.0f, 0, 14, (Object) null);

        // tertiaryStyle is the only list style here with two colours instead of three.
        u0_2 violet = u0_2.g(w0_2.d(3863969023L));
        u0_2 cyanGlow = u0_2.g(w0_2.d(3866844415L));
        tertiaryStyle = j0_2.a_2.c(brushStyleFactory, e3.r_2.o(new u0_2[]{violet, cyanGlow}), 0.0f, 0.0f, 0, 14, (Object) null);

        u0_2 mutedIvory = u0_2.g(colorIvory);
        u0_2 mutedSnow = u0_2.g(colorSnow);
        u0_2 mutedCream = u0_2.g(colorCream);
        // mutedStyle, outlineStyle and glowStyle use g, which takes two long zeros; c and l take
        // float zeros in the same positions.
        mutedStyle = j0_2.a_2.g(brushStyleFactory, e3.r_2.o(new u0_2[]{mutedIvory, mutedSnow, mutedCream}), 0L, 0L, 0, 14, (Object) null);

        // Stops at 0, 0.5 and 1, all from inline literals, so no colour field affects
        // highlightStyle.
        k_2 highlightA = d3.r_2.a(Float.valueOf(0.0f), u0_2.g(w0_2.d(3625197110L)));
        k_2 highlightB = d3.r_2.a(Float.valueOf(0.5f), u0_2.g(w0_2.d(3356168481L)));
        k_2 highlightC = d3.r_2.a(Float.valueOf(1.0f), u0_2.g(w0_2.d(3590917401L)));
        highlightStyle = j0_2.a_2.m(brushStyleFactory, new k_2[]{highlightA, highlightB, highlightC}, 0.0f, 0.0f, 0, 14, (Object) null);

        u0_2 outlineLight = u0_2.g(w0_2.d(3205635124L));
        u0_2 outlineMist = u0_2.g(w0_2.d(3003846688L));
        u0_2 outlineSoft = u0_2.g(w0_2.d(3172276016L));
        outlineStyle = j0_2.a_2.g(brushStyleFactory, e3.r_2.o(new u0_2[]{outlineLight, outlineMist, outlineSoft}), 0L, 0L, 0, 14, (Object) null);

        u0_2 shadowMist = u0_2.g(w0_2.d(3037467430L));
        u0_2 shadowSoft = u0_2.g(w0_2.d(2903117856L));
        u0_2 shadowGhost = u0_2.g(w0_2.d(3037926957L));
        shadowStyle = j0_2.a_2.c(brushStyleFactory, e3.r_2.o(new u0_2[]{shadowMist, shadowSoft, shadowGhost}), 0.0f, 0.0f, 0, 14, (Object) null);

        // Built with w0_2.b and int literals, like the mist and ghost fields, and its middle stop
        // sits at 0.35 rather than 0.42 or 0.5.
        k_2 warmA = d3.r_2.a(Float.valueOf(0.0f), u0_2.g(w0_2.b(1725754367)));
        k_2 warmB = d3.r_2.a(Float.valueOf(0.35f), u0_2.g(w0_2.b(780904703)));
        k_2 warmC = d3.r_2.a(Float.valueOf(1.0f), u0_2.g(w0_2.b(419430399)));
        warmStyle = j0_2.a_2.m(brushStyleFactory, new k_2[]{warmA, warmB, warmC}, 0.0f, 0.0f, 0, 14, (Object) null);

        // Despite the local names amberMid and amberDark, the second and third colours are
        // colorHeaderDark and colorHeaderMid, so this style follows those two fields.
        u0_2 amberLight = u0_2.g(colorAmber);
        u0_2 amberMid = u0_2.g(colorHeaderDark);
        u0_2 amberDark = u0_2.g(colorHeaderMid);
        // The only style built with l.
        amberStyle = j0_2.a_2.l(brushStyleFactory, e3.r_2.o(new u0_2[]{amberLight, amberMid, amberDark}), 0.0f, 0.0f, 0, 14, (Object) null);

        // Shares colorAmber and colorHeaderMid with amberStyle, but in a different order and with
        // colorPale first.
        u0_2 glowPale = u0_2.g(colorPale);
        u0_2 glowAmber = u0_2.g(colorAmber);
        u0_2 glowMid = u0_2.g(colorHeaderMid);
        glowStyle = j0_2.a_2.g(brushStyleFactory, e3.r_2.o(new u0_2[]{glowPale, glowAmber, glowMid}), 0L, 0L, 0, 14, (Object) null);
    }

    public final j0_2 getAmberStyle() {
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

    public final j0_2 getFadeStyle() {
        return fadeStyle;
    }

    public final j0_2 getGlowStyle() {
        return glowStyle;
    }

    public final j0_2 getHighlightStyle() {
        return highlightStyle;
    }

    public final j0_2 getMutedStyle() {
        return mutedStyle;
    }

    public final j0_2 getOutlineStyle() {
        return outlineStyle;
    }

    public final j0_2 getPrimaryStyle() {
        return primaryStyle;
    }

    public final j0_2 getSecondaryStyle() {
        return secondaryStyle;
    }

    public final j0_2 getShadowStyle() {
        return shadowStyle;
    }

    public final j0_2 getTertiaryStyle() {
        return tertiaryStyle;
    }

    public final j0_2 getWarmStyle() {
        return warmStyle;
    }
}
