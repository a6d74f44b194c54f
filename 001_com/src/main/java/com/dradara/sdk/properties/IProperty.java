package com.dradara.sdk.properties;

import com.dradara.sdk.ILocalized;
import com.dradara.sdk.INamed;

/**
 * Base property interface that combines ILocalized and INamed and adds no members.
 */
public interface IProperty extends ILocalized, INamed {
}
