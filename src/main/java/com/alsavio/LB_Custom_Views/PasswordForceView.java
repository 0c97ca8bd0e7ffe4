/*
 * Rates a password by a score and shows the rating as four bar images inside an inflated layout.
 * In updateStrengthBars, passwordStrength counts lowercase, uppercase, digit and remaining
 * characters through the count helpers. It subtracts penalties for short length and missing
 * character classes from 100 and maps the score to a PasswordStrength. The switch then colours
 * bars red, orange or green and leaves the rest grey. The bar views are found once in the
 * constructor, can be swapped through the setters, and are null-checked before colouring.
 */
package com.alsavio.LB_Custom_Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alsavio.LB_Activities.ProfileActivity.PasswordStrength;
import com.alsavio.R;

import app.util.ViewUtils;

public final class PasswordForceView extends LinearLayout {
    /**
     * First of four bars, filled left to right: Weak colours only this one, Strong colours all
     * four.
     */
    private ImageView newPasswordIntensity1ImageView;
    private ImageView newPasswordIntensity2ImageView;
    private ImageView newPasswordIntensity3ImageView;
    private ImageView newPasswordIntensity4ImageView;

    public PasswordForceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs in the constructor so the bar fields are set before any updateStrengthBars call.
        this.initViews();
    }

    /**
     * Tests each UTF-16 char with Character.isDigit, so non-ASCII digits count as well; null gives
     * 0.
     */
    private final int countDigits(String str) {
        if(str == null) return 0;
        int count = 0;
        for (int i = 0, len = str.length(); i < len; i++) {
            if (Character.isDigit(str.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts per UTF-16 unit; null gives 0. A character outside the Basic Multilingual Plane is
     * two surrogate units that are neither cased nor digits, so passwordStrength counts it as two
     * symbols.
     */
    private final int countLowercase(String str) {
        if(str == null) return 0;

        int count = 0;
        for (int i = 0, len = str.length(); i < len; i++) {
            if (Character.isLowerCase(str.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns None only for null; any other string is scored, even an empty one. Scores below 60
     * are Weak, 60 to 69 Fair, 70 to 79 Good, and 80 or more Strong.
     */
    private final PasswordStrength passwordStrength(String str) {
        // The length test holds for every non-null string. An empty password therefore loses 60
        // for length and 40 for four missing classes, scores 0 and is Weak, not None.
        if (str != null && str.length() >= 0) {
            int score = 100;
            int length = str.length();
            int lowercaseCount = countLowercase(str);
            int i = 0 + lowercaseCount;
            int uppercaseCount = countUppercase(str);
            int i2 = i + uppercaseCount;
            int numbersCount = countDigits(str);
            // Symbols are whatever is neither a letter nor a digit, such as spaces or punctuation.
            // For "Ab1!" that is 4 - (1 + 2) = 1.
            int symbolsCount = str.length() - (numbersCount + i2);
            // 6 characters minimum
            if (length < 6) {
                // Costs 30 plus 5 per character short of six: length 4 loses 40, length 1 loses
                // 55, length 6 or more loses nothing.
                score -= (5 * (6 - length) + 30);
            }
            // missing assets;
            int missingAssets = 0;
            if (lowercaseCount == 0) {
                missingAssets++;
            }
            if (uppercaseCount == 0) {
                missingAssets++;
            }
            if (numbersCount == 0) {
                missingAssets++;
            }
            if (symbolsCount == 0) {
                missingAssets++;
            }
            // With no missing classes nothing is deducted, so the score can stay at 100.
            // "abcdefgh" misses uppercase, digit and symbol, so 100 - 40 = 60, Fair. "abcdefg1"
            // misses two, so 75, Good.
            switch (missingAssets) {
                case 1:
                    score -= 13;
                    break;
                case 2:
                    score -= 25;
                    break;
                case 3:
                case 4:
                    score -= 40;
                    break;
            }
            // Example "abc1": the length penalty brings 100 down to 60, and two missing classes
            // cost 25, giving 35, Weak. "Abcdefg1" misses only symbols and scores 87, Strong.
            return score >= 60 ? score < 70 ? PasswordStrength.Fair : score < 80 ? PasswordStrength.Good : PasswordStrength.Strong : PasswordStrength.Weak;
        }
        return PasswordStrength.None;
    }

    private final int countUppercase(String str) {
        if(str == null) return 0;

        int count = 0;
        for (int i = 0, len = str.length(); i < len; i++) {
            if (Character.isUpperCase(str.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Inflates the layout with this view as parent, so the bar ids are looked up among its own
     * children. An id missing from the layout leaves that field null, and its bar is then skipped.
     */
    private final void initViews() {
        inflate(getContext(), R.layout.password_force_view, this);

        this.newPasswordIntensity1ImageView =  this.findViewById(R.id.new_password_intensity_1_image_view);
        this.newPasswordIntensity2ImageView = this.findViewById(R.id.new_password_intensity_2_image_view);
        this.newPasswordIntensity3ImageView = this.findViewById(R.id.new_password_intensity_3_image_view);
        this.newPasswordIntensity4ImageView = this.findViewById(R.id.new_password_intensity_4_image_view);
    }

    public void updateStrengthBars(String password) {
        // Each listed case sets all four bars, so no colour from an earlier rating is left behind.
        // Any other value returns without changing them.
        switch (passwordStrength(password)) {
            // Only a null password lands here: all four bars grey.
            case None:
                ImageView imageView = this.newPasswordIntensity1ImageView;
                if (imageView != null) {
                    imageView.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                }
                ImageView imageView2 = this.newPasswordIntensity2ImageView;
                if (imageView2 != null) {
                    imageView2.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                }
                ImageView imageView3 = this.newPasswordIntensity3ImageView;
                if (imageView3 != null) {
                    imageView3.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                }
                ImageView imageView4 = this.newPasswordIntensity4ImageView;
                if (imageView4 != null) {
                    imageView4.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                    return;
                }
                return;
            // One red bar, three grey.
            case Weak:
                ImageView imageView5 = this.newPasswordIntensity1ImageView;
                if (imageView5 != null) {
                    imageView5.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityThreeRed));
                }
                ImageView imageView6 = this.newPasswordIntensity2ImageView;
                if (imageView6 != null) {
                    imageView6.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                }
                ImageView imageView7 = this.newPasswordIntensity3ImageView;
                if (imageView7 != null) {
                    imageView7.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                }
                ImageView imageView8 = this.newPasswordIntensity4ImageView;
                if (imageView8 != null) {
                    imageView8.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                    return;
                }
                return;
            // Two orange bars, two grey.
            case Fair:
                ImageView imageView9 = this.newPasswordIntensity1ImageView;
                if (imageView9 != null) {
                    imageView9.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityTwoOrange));
                }
                ImageView imageView10 = this.newPasswordIntensity2ImageView;
                if (imageView10 != null) {
                    imageView10.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityTwoOrange));
                }
                ImageView imageView11 = this.newPasswordIntensity3ImageView;
                if (imageView11 != null) {
                    imageView11.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                }
                ImageView imageView12 = this.newPasswordIntensity4ImageView;
                if (imageView12 != null) {
                    imageView12.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                    return;
                }
                return;
            // Three green bars, one grey.
            case Good:
                ImageView imageView13 = this.newPasswordIntensity1ImageView;
                if (imageView13 != null) {
                    imageView13.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityOneGreen));
                }
                ImageView imageView14 = this.newPasswordIntensity2ImageView;
                if (imageView14 != null) {
                    imageView14.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityOneGreen));
                }
                ImageView imageView15 = this.newPasswordIntensity3ImageView;
                if (imageView15 != null) {
                    imageView15.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityOneGreen));
                }
                ImageView imageView16 = this.newPasswordIntensity4ImageView;
                if (imageView16 != null) {
                    imageView16.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityZeroGrey));
                    return;
                }
                return;
            // All four bars green.
            case Strong:
                ImageView imageView17 = this.newPasswordIntensity1ImageView;
                if (imageView17 != null) {
                    imageView17.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityOneGreen));
                }
                ImageView imageView18 = this.newPasswordIntensity2ImageView;
                if (imageView18 != null) {
                    imageView18.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityOneGreen));
                }
                ImageView imageView19 = this.newPasswordIntensity3ImageView;
                if (imageView19 != null) {
                    imageView19.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityOneGreen));
                }
                ImageView imageView20 = this.newPasswordIntensity4ImageView;
                if (imageView20 != null) {
                    imageView20.setBackgroundColor(ViewUtils.INSTANCE.getColorSafe(getContext(), R.color.passwordIntensityOneGreen));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The getters and setters expose the bar views. Whichever view is held when updateStrengthBars
     * runs is the one it colours.
     */
    public final ImageView getNewPasswordIntensity1ImageView() {
        return this.newPasswordIntensity1ImageView;
    }

    public final void setNewPasswordIntensity1ImageView(ImageView imageView) {
        this.newPasswordIntensity1ImageView = imageView;
    }

    public final ImageView getNewPasswordIntensity2ImageView() {
        return this.newPasswordIntensity2ImageView;
    }

    public final void setNewPasswordIntensity2ImageView(ImageView imageView) {
        this.newPasswordIntensity2ImageView = imageView;
    }

    public final ImageView getNewPasswordIntensity3ImageView() {
        return this.newPasswordIntensity3ImageView;
    }

    public final void setNewPasswordIntensity3ImageView(ImageView imageView) {
        this.newPasswordIntensity3ImageView = imageView;
    }

    public final ImageView getNewPasswordIntensity4ImageView() {
        return this.newPasswordIntensity4ImageView;
    }

    public final void setNewPasswordIntensity4ImageView(ImageView imageView) {
        this.newPasswordIntensity4ImageView = imageView;
    }
}
