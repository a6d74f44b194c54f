package com.dradara.model.attr;

import org.cydebex.core.model.attrs.LongAttr;

/**
 * Атрибут с набором битовых флагов
 */
public final class FlagsAttr extends LongAttr {

    public FlagsAttr(String name) {
        super(name);
    }

    // установка 19-го бита
    private void markDefaultFlag() {
        set(getZeroIfNull() | 1 << 19);
    }

    // удалить определенный бит
    private void clearBit(int bit) {
        set(getZeroIfNull() & ~(1 << bit));
    }

    // проверка на наличие бита
    public final boolean hasBit(int bit) {
        // Shift binds tighter than AND, so this tests bit number bit; bit values of 32 or more
        // wrap in the int shift, e.g. 32 tests bit 0.
        return (getZeroIfNull() & 1 << bit) != 0;
    }
}
