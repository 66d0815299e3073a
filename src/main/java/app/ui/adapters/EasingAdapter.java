package app.ui.adapters;

import android.text.Editable;

import androidx.constraintlayout.core.state.Interpolator;
import androidx.constraintlayout.core.state.Transition;

import com.quavolix.partner.update.RecAppsActivity;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;

import app.update2.ProgressCallback;

/**
 * One object serves four callback interfaces. Only getInterpolation reads mode; the other three
 * methods behave the same for every mode.
 */
public final class EasingAdapter implements Interpolator, ShapeAppearanceModel.CornerSizeUnaryOperator, TextInputLayout.LengthCounter, ProgressCallback {
    public final int mode;

    public EasingAdapter(int i) {
        this.mode = i;
    }

    @Override // androidx.constraintlayout.core.state.Interpolator
    public float getInterpolation(float f) {
        // Modes 1 to 6 each pick their own curve. Any other value, including 0 or a negative,
        // falls through to Transition.b.
        switch (this.mode) {
            case 1:
                return Transition.a(f);
            case 2:
                return Transition.h(f);
            case 3:
                return Transition.f(f);
            case 4:
                return Transition.e(f);
            case 5:
                return Transition.c(f);
            case 6:
                return Transition.g(f);
            default:
                return Transition.b(f);
        }
    }

    @Override
    public void onProgress(int i) {
        int requestCode = RecAppsActivity.NO_REQUEST_CODE;
    }

    @Override // com.google.android.material.shape.ShapeAppearanceModel.CornerSizeUnaryOperator
    public CornerSize apply(CornerSize size) {
        return MaskableFrameLayout.a(size);
    }

    @Override // com.google.android.material.textfield.TextInputLayout.LengthCounter
    public int countLength(Editable editable) {
        return TextInputLayout.b(editable);
    }
}
