package com.dradara.sdk.figures;

import com.dradara.sdk.ILocalized;
import com.dradara.sdk.INamed;

/**
 * Компонент индикатора — отвечает за итоговое отображение (фигуру) индикатора на экране
 */
public interface IFigure extends ILocalized, INamed {

}
