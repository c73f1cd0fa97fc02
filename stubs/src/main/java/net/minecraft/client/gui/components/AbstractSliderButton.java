// Stand-in for Minecraft's slider: a value from 0 to 1 that the player drags.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** The slider was dragged to this point. */
    public void setValue(double next) {
        double old = value;
        value = Mth.clamp(next, 0, 1);
        if (old != value) applyValue();
        updateMessage();
    }
}
