/*
 * Converts between packed RGB colors and CAM16 appearance values, keeping six floats per color.
 * fromInt linearizes each channel, maps RGB to XYZ and then to cone responses with the ColorMath
 * matrices, and applies the adaptation and compression of ViewingConditions.DEFAULT. From those
 * responses it derives hue, chroma and lightness plus a Cartesian pair. fromJch builds the same
 * record straight from J, C and h, while toInt runs the forward steps backward under the
 * conditions it is given and passes XYZ to ColorSpaces.fromXyz. transformPoint reuses the stored
 * fields as offsets, scales and an angle to move a 2D point in place.
 */
package cam;

import android.graphics.Color;

import color.ColorSpaces;

public final class Cam16Color {
    /**
     * The factories fill these slots by constructor position: brightness receives
     * 1.7·J/(1+0.007·J), colorfulness the Cartesian a value and saturation the b value.
     */
    public float brightness;
    public float chroma;
    public float colorfulness;
    public float hue;
    public float lightness;
    public float saturation;

    public Cam16Color(float hue, float chroma, float lightness, float brightness, float colorfulness, float saturation) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.brightness = brightness;
        this.colorfulness = colorfulness;
        this.saturation = saturation;
    }

    /**
     * Reads only the red, green and blue bytes, so alpha has no effect, and always uses the
     * default viewing conditions.
     */
    public static Cam16Color fromInt(int color) {
        ViewingConditions conditions = ViewingConditions.DEFAULT;
        float red = ColorMath.linearize(Color.red(color));
        float green = ColorMath.linearize(Color.green(color));
        float blue = ColorMath.linearize(Color.blue(color));
        float[][] toXyz = ColorMath.RGB_TO_XYZ;
        float[] xRow = toXyz[0];
        // Each output is one matrix row dotted with (red, green, blue); the same row-times-vector
        // pattern then takes XYZ through XYZ_TO_CAM.
        float x = xRow[2] * blue + (xRow[1] * green + xRow[0] * red);
        float[] yRow = toXyz[1];
        float y = yRow[2] * blue + (yRow[1] * green + yRow[0] * red);
        float[] zRow = toXyz[2];
        float z = blue * zRow[2] + (green * zRow[1] + red * zRow[0]);
        float[][] toCam = ColorMath.XYZ_TO_CAM;
        float[] rRow = toCam[0];
        float camR = rRow[2] * z + (rRow[1] * y + rRow[0] * x);
        float[] gRow = toCam[1];
        float camG = gRow[2] * z + (gRow[1] * y + gRow[0] * x);
        float[] bRow = toCam[2];
        float camB = z * bRow[2] + (y * bRow[1] + x * bRow[0]);
        float[] rgbFactors = conditions.rgbFactors;
        float adaptationRoot = conditions.adaptationRoot;
        float surround = conditions.surround;
        float achromaticWhite = conditions.achromaticWhite;
        // Multiplying by rgbFactors is the adaptation step; toInt divides by the same factors to
        // undo it.
        float adaptedR = rgbFactors[0] * camR;
        float adaptedG = rgbFactors[1] * camG;
        float adaptedB = rgbFactors[2] * camB;
        float luminanceAdaptation = conditions.luminanceAdaptation;
        // The abs keeps pow real for negative responses, and signum restores the sign in the next
        // step.
        float factorR = (float) Math.pow(Math.abs(adaptedR) * luminanceAdaptation / 100.0, 0.42);
        float factorG = (float) Math.pow(Math.abs(adaptedG) * luminanceAdaptation / 100.0, 0.42);
        float factorB = (float) Math.pow(Math.abs(adaptedB) * luminanceAdaptation / 100.0, 0.42);
        // The response is sign·400·F/(F+27.13), so its magnitude stays below 400; e.g. F = 27.13
        // gives 200, which toInt maps back to 27.13.
        float responseR = Math.signum(adaptedR) * 400.0f * factorR / (factorR + 27.13f);
        float responseG = Math.signum(adaptedG) * 400.0f * factorG / (factorG + 27.13f);
        float responseB = Math.signum(adaptedB) * 400.0f * factorB / (factorB + 27.13f);
        double responseBDouble = responseB;
        // a = (11R − 12G + B)/11 and b = (R + G − 2B)/9, so equal responses R = G = B give a = b =
        // 0.
        float opponentA = (float) (responseG * -12.0 + responseR * 11.0 + responseBDouble) / 11.0f;
        float opponentB = (float) (responseR + responseG - responseBDouble * 2.0) / 9.0f;
        float scaledG = responseG * 20.0f;
        // denominator = R + G + 1.05B feeds the chroma term; achromatic = 2R + G + 0.05B before
        // the backgroundInduction scaling.
        float denominator = (21.0f * responseB + (responseR * 20.0f + scaledG)) / 20.0f;
        float achromatic = (responseR * 40.0f + scaledG + responseB) / 20.0f;
        // atan2 yields degrees in [−180, 180]; negative results are shifted up, e.g. −30 becomes
        // 330.
        float hue = (float) Math.atan2(opponentB, opponentA) * 180.0f / 3.1415927f;
        if (hue < 0.0f) {
            hue += 360.0f;
        } else if (hue >= 360.0f) {
            hue -= 360.0f;
        }
        float hueRadians = 3.1415927f * hue / 180.0f;
        // J = 100·(achromatic·backgroundInduction/achromaticWhite)^(exponent·surround), so a ratio
        // of 1 gives J = 100.
        float lightness = (float) Math.pow(achromatic * conditions.backgroundInduction / achromaticWhite, conditions.exponent * surround) * 100.0f;
        Math.sqrt(lightness / 100.0f);
        float whitePlusFour = achromaticWhite + 4.0f;
        // Computes (cos(h + 2 rad) + 3.8)/4 · 50000/13 (3846.1538) · surroundFactor ·
        // chromaInduction · √(a²+b²) / (denominator + 0.305). Lifting hues under 20.14 by 360
        // leaves the cosine unchanged, so toInt can use the plain hue.
        float eccentricity = (float) (Math.cos((hue < 20.14 ? 360.0f + hue : hue) * 3.141592653589793 / 180.0 + 2.0) + 3.8)
                * 0.25f * 3846.1538f * conditions.surroundFactor * conditions.chromaInduction * (float) Math.sqrt(opponentB * opponentB + opponentA * opponentA) / (denominator + 0.305f);
        // alpha = (1.64 − 0.29^backgroundRatio)^0.73 · eccentricity^0.9; toInt undoes this with
        // the 1/0.9 power.
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, conditions.backgroundRatio), 0.73) * (float) Math.pow(eccentricity, 0.9);
        // e.g. J = 25 gives chroma = alpha/2, and J = 0 gives 0.
        float chroma = alpha * (float) Math.sqrt(lightness / 100.0);
        Math.sqrt(alpha * surround / whitePlusFour);
        // ln(1 + 0.0228·adaptationRoot·chroma)/0.0228, where 43.85965 is 1/0.0228; zero chroma
        // gives zero.
        float scaledColorfulness = (float) Math.log(adaptationRoot * chroma * 0.0228f + 1.0f) * 43.85965f;
        double hueRadiansDouble = hueRadians;
        float aStar = scaledColorfulness * (float) Math.cos(hueRadiansDouble);
        float bStar = scaledColorfulness * (float) Math.sin(hueRadiansDouble);
        // e.g. J = 50 puts 85/1.35 ≈ 62.96 in the brightness slot.
        return new Cam16Color(hue, chroma, lightness, 1.7f * lightness / (0.007f * lightness + 1.0f), aStar, bStar);
    }

    /**
     * Uses no RGB step, stores hue exactly as passed with no wrap into [0, 360), and reads only
     * adaptationRoot from the default conditions for its result.
     */
    public static Cam16Color fromJch(float lightness, float chroma, float hue) {
        ViewingConditions conditions = ViewingConditions.DEFAULT;
        float surround = conditions.surround;
        double relativeLightness = lightness / 100.0;
        Math.sqrt(relativeLightness);
        float whitePlusFour = conditions.achromaticWhite + 4.0f;
        float colorfulness = conditions.adaptationRoot * chroma;
        Math.sqrt(chroma / (float) Math.sqrt(relativeLightness) * conditions.surround / whitePlusFour);
        float scaledColorfulness = (float) Math.log(colorfulness * 0.0228 + 1.0) * 43.85965f;
        double hueRadians = 3.1415927f * hue / 180.0f;
        float aStar = scaledColorfulness * (float) Math.cos(hueRadians);
        float bStar = scaledColorfulness * (float) Math.sin(hueRadians);
        return new Cam16Color(hue, chroma, lightness, 1.7f * lightness / (0.007f * lightness + 1.0f), aStar, bStar);
    }

    /**
     * point needs at least two entries and is overwritten. u and v in [0, 1] map to −1…1 (e.g. u =
     * 0.75 gives 0.5). The point is offset by lightness and brightness and shifted by hue·dx and
     * chroma·dy. It then moves along (width·dx, height·dy) rotated by saturation + 90 degrees and
     * scaled by colorfulness read as degrees. With saturation 0, x moves by −scale·height·dy.
     */
    public void transformPoint(float u, float v, int width, int height, float[] point) {
        float baseX = point[0];
        float baseY = point[1];
        float dx = (u - 0.5f) * 2.0f;
        float dy = (v - 0.5f) * 2.0f;
        float offsetX = baseX + this.lightness;
        float offsetY = baseY + this.brightness;
        float x = this.hue * dx + offsetX;
        float y = this.chroma * dy + offsetY;
        float angle = (float) Math.toRadians(this.saturation);
        float scale = (float) Math.toRadians(this.colorfulness);
        double angleDouble = angle;
        double sinTerm = Math.sin(angleDouble) * (-width * dx);
        double heightTerm = height * dy;
        float newX = (float) (sinTerm - Math.cos(angleDouble) * heightTerm) * scale + x;
        float newY = scale * (float) (Math.cos(angleDouble) * (width * dx) - Math.sin(angleDouble) * heightTerm) + y;
        point[0] = newX;
        point[1] = newY;
    }

    /**
     * Only lightness, chroma and hue affect the result.
     */
    public int toInt(ViewingConditions conditions) {
        float lightness = this.lightness;
        float chroma = this.chroma;
        double lightnessDouble;
        float alpha;
        // A zero chroma or lightness forces alpha to 0 instead of dividing by √0; otherwise alpha
        // = chroma/√(J/100) inverts fromInt.
        if (chroma != 0.0 && (lightnessDouble = lightness) != 0.0) {
            alpha = chroma / (float) Math.sqrt(lightnessDouble / 100.0);
        } else {
            alpha = 0.0f;
        }
        double alphaDouble = alpha;
        float backgroundRatio = conditions.backgroundRatio;
        float luminanceAdaptation = conditions.luminanceAdaptation;
        // Recovers the pre-alpha term: (alpha/(1.64 − 0.29^backgroundRatio)^0.73)^(1/0.9), since
        // 1.1111 is 1/0.9.
        float t = (float) Math.pow(alphaDouble / Math.pow(1.64 - Math.pow(0.29, backgroundRatio), 0.73), 1.1111111111111112);
        double hueRadians = this.hue * 3.1415927f / 180.0f;
        float eccentricity = (float) (Math.cos(2.0 + hueRadians) + 3.8) * 0.25f;
        // Inverts the lightness power; p2 then divides out backgroundInduction to get back 2R + G
        // + 0.05B.
        float achromatic = conditions.achromaticWhite * (float) Math.pow(lightness / 100.0, 1.0 / conditions.surround / conditions.exponent);
        float p1 = eccentricity * 3846.1538f * conditions.surroundFactor * conditions.chromaInduction;
        float p2 = achromatic / conditions.backgroundInduction;
        float hueSin = (float) Math.sin(hueRadians);
        float hueCos = (float) Math.cos(hueRadians);
        // gamma is the opponent magnitude with a = gamma·cos h and b = gamma·sin h; t = 0 gives
        // gamma = 0, a gray result.
        float gamma = (0.305f + p2) * 23.0f * t / (t * 108.0f * hueSin + (11.0f * t * hueCos + p1 * 23.0f));
        float opponentA = hueCos * gamma;
        float opponentB = gamma * hueSin;
        float scaledP2 = p2 * 460.0f;
        // These rows over 1403 invert the opponent and achromatic formulas, recovering the
        // compressed responses.
        float responseR = (288.0f * opponentB + (451.0f * opponentA + scaledP2)) / 1403.0f;
        float responseG = (scaledP2 - 891.0f * opponentA - 261.0f * opponentB) / 1403.0f;
        float responseB = (scaledP2 - opponentA * 220.0f - opponentB * 6300.0f) / 1403.0f;
        // e.g. |R| = 200 gives 27.13; magnitudes above 400 make the fraction negative, which max
        // clamps to 0.
        float baseR = (float) Math.max(0.0, Math.abs(responseR) * 27.13 / (400.0 - Math.abs(responseR)));
        float signR = Math.signum(responseR);
        float inverseAdaptation = 100.0f / luminanceAdaptation;
        // The 1/0.42 power (2.38095) and the 100/luminanceAdaptation factor undo the forward
        // compression.
        float camR = signR * inverseAdaptation * (float) Math.pow(baseR, 2.380952380952381);
        float baseG = (float) Math.max(0.0, Math.abs(responseG) * 27.13 / (400.0 - Math.abs(responseG)));
        float camG = Math.signum(responseG) * inverseAdaptation * (float) Math.pow(baseG, 2.380952380952381);
        float baseB = (float) Math.max(0.0, Math.abs(responseB) * 27.13 / (400.0 - Math.abs(responseB)));
        float camB = Math.signum(responseB) * inverseAdaptation * (float) Math.pow(baseB, 2.380952380952381);
        float[] rgbFactors = conditions.rgbFactors;
        float unadaptedR = camR / rgbFactors[0];
        float unadaptedG = camG / rgbFactors[1];
        float unadaptedB = camB / rgbFactors[2];
        // CAM_TO_XYZ takes the unadapted responses back to XYZ for packing into an int.
        float[][] toXyz = ColorMath.CAM_TO_XYZ;
        float[] xRow = toXyz[0];
        float x = xRow[2] * unadaptedB + (xRow[1] * unadaptedG + xRow[0] * unadaptedR);
        float[] yRow = toXyz[1];
        float y = yRow[2] * unadaptedB + (yRow[1] * unadaptedG + yRow[0] * unadaptedR);
        float[] zRow = toXyz[2];
        float zPartial = unadaptedG * zRow[1] + unadaptedR * zRow[0];
        return ColorSpaces.fromXyz(x, y, unadaptedB * zRow[2] + zPartial);
    }

    /**
     * Leaves all six fields at 0.
     */
    public Cam16Color() {
    }
}
