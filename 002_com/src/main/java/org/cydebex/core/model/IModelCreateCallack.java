/*
 * Factory callback that supplies a new model instance, which the caller then fills.
 */
package org.cydebex.core.model;

public interface IModelCreateCallack<M extends Model> {
    public M create();
}
