/*
 * Folder node in the source tree: it holds a SourceList of child folders and files, registered as
 * a child state, and resolves its own path and title when built. findById, getChildsRecurse and
 * find walk that tree recursively, and find keeps only nodes that pass every criterion a
 * SourceFilter sets. The root folder takes the project's own directory and title, and other
 * folders resolve their name under the project directory.
 */
package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.sdk.IFolderSource;
import com.dradara.sdk.ISource;
import com.dradara.sdk.ISourceList;
import com.dradara.sdk.SourceFilter;
import com.dradara.sdk.SourceType;

import java.nio.file.Path;
import java.util.Iterator;

public class FolderSource extends SourceNode
        implements IFolderSource, Iterable<SourceNode> {

    /**
     * Путь к папке с учетом папок
     */
    private final Path path;

    /**
     * Заголовок папки
     */
    private final String title;

    /**
     * Ключ, идентификатор папки
     */
    private final String folderKey;

    /**
     * Вложенные элементы (папки и файлы)
     */
    private final SourceList childs;

    /**
     * Конструктор
     *
     * @param project Проект
     * @param parent  Родитель
     * @param model   Модель
     */
    protected FolderSource(Project project, FolderSource parent,
                           com.dradara.project.model.FolderSource model, boolean isRoot) {
        super(project, parent, model);

        // The key is the raw file-name attribute, or an empty string when it is unset.
        this.folderKey = model.getFileNameAttr().getEmptyIfNull();

        if (isRoot) {
            // The root maps to the project directory itself and shows the project title.
            this.path = project.getDirectory();
            this.title = project.getTitle();
        } else {
            String loc = model.getFileNameAttr().getEmptyIfNull();
            // A sub-folder is resolved against the project directory, not against its parent's
            // path, so the attribute must hold the path relative to the project.
            path = project.getDirectory().resolve(loc);
            title = path.toFile().getName();
        }

        // The list is created after the path is set, and registering it makes child changes part
        // of this folder's state.
        childs = new SourceList(this);
        addChildState(childs);
    }

    public FolderSource(Project project, FolderSource parent, com.dradara.project.model.FolderSource model) {
        this(project, parent, model, false);
    }

    public String getFolderKey() {
        return folderKey;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public SourceList getChilds() {
        return childs;
    }

    private static void initRegistry() {

    }

    @Override
    public String getTitle() {
        return title;
    }

    public final SourceNode findById(long id) {
        // First pass checks direct children only, so a direct child wins over a deeper node with
        // the same id.
        for (SourceNode item : this.getChilds()) {
            if (item.getId() == id) {
                return item;
            }
        }
        // Second pass searches sub-folders depth-first in list order and returns the first hit, or
        // null if no folder holds the id.
        for (SourceNode item : this.getChilds()) {
            if (!(item instanceof FolderSource folderSource)) {
                continue;
            }
            SourceNode node = folderSource.findById(id);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    private void collectChildren(SourceList fromList, SourceList toList) {
        // Pre-order walk: each folder is added before its contents. For example, with children A
        // (a folder holding b) and c, the order is A, b, c.
        for (SourceNode node : fromList) {
            toList.add(node);
            if (node instanceof FolderSource folderSource) {
                collectChildren(folderSource.getChilds(), toList);
            }
        }
    }

    @Override
    public SourceList getChildsRecurse() {
        // The flat list is a new SourceList owned by this folder; the tree itself is not modified.
        var list = new SourceList(this);

        collectChildren(getChilds(), list);

        return list;
    }

    @Override
    public Iterator<SourceNode> iterator() {
        return getChilds().iterator();
    }

    private static boolean matches(SourceNode node, SourceFilter filter) {
        // Each criterion that the filter leaves null or empty is skipped, so an empty filter
        // matches every node.
        SourceType sourceType = filter.getSourceType();
        if (sourceType != null && node.getType() != sourceType) {
            return false;
        }
        Long atTimeMs = filter.getAtTimeMs();
        // Keeps only nodes whose result period contains the given time.
        if (atTimeMs != null && !node.getDateTime().getResultPeriod().isRange(atTimeMs)) {
            return false;
        }
        String[] sensorTypes = filter.getSensorTypes();
        if (sensorTypes != null && sensorTypes.length > 0) {
            // Фильтр по типам датчиков применим только к файлам
            if (!(node instanceof FileSource)) {
                return false;
            }
            Sensor sensor = null;
            // Any one listed type is enough: the loop stops at the first type the node's sensor
            // list has.
            for (String sensorType : sensorTypes) {
                if ((sensor = node.getSensorList().getByType(sensorType)) != null) {
                    break;
                }
            }
            return sensor != null;
        }
        return true;
    }

    private void collectFiltered(SourceList list, SourceList result, SourceFilter filter) {
        for (SourceNode node : list) {
            // Recursion happens before the folder itself is tested, so matching descendants come
            // before their folder. With A (holding b) and c all matching, the result is b, A, c.
            if (filter.isRecurse() && node instanceof FolderSource folderSource) {
                // With recursion off, only direct children are tested.
                collectFiltered(folderSource.getChilds(), result, filter);
            }
            if (matches(node, filter)) {
                result.add(node);
            }
        }
    }

    private SourceList filterChilds(SourceFilter filter) {
        var list = new SourceList(this);
        this.collectFiltered(getChilds(), list, filter);
        return list;
    }

    /**
     * Returns a new list on each call; later changes to the tree do not change it.
     */
    public ISourceList find(SourceFilter filter) {
        return filterChilds(filter);
    }

    public ISource find(long id) {
        return findById(id);
    }
}
