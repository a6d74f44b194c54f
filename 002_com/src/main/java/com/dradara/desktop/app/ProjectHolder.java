/*
 * Contract for objects that can return the Project they belong to.
 */
package com.dradara.desktop.app;

import com.dradara.project.Project;

public interface ProjectHolder {
    Project getProject();
}
