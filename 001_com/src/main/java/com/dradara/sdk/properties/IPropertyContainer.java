package com.dradara.sdk.properties;

/**
 * Property that supplies its child properties through defineChildren.
 */
public interface IPropertyContainer extends IProperty {
    Property[] defineChildren();
}
