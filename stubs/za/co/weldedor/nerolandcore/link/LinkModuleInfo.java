// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.link.LinkModuleInfo, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.link;

import java.util.List;

/** What a mod offers a NeroLink client: its sections (snapshots) and actions. */
public record LinkModuleInfo(String moduleId, String modVersion, int schemaVersion, List<String> sections,
                             List<String> actions) {
    public LinkModuleInfo {
        if (moduleId == null || moduleId.isBlank()) {
            throw new IllegalArgumentException("moduleId must not be blank");
        }
        sections = sections == null ? List.of() : List.copyOf(sections);
        actions = actions == null ? List.of() : List.copyOf(actions);
    }
}
