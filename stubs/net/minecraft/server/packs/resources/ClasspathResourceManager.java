// Host class of the Minecraft stand-in (no counterpart in the game): a resource manager over the classpath,
// used for the server's data (root "data") and by the client stand-in for its assets (root "assets").
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

/**
 * Reads {@code <root>/<namespace>/<path>} files from every folder and jar on the classpath; the id is
 * {@code <namespace>:<path>}. Sources come in classpath order, which is their priority from low to high:
 * a stack lists the lowest first and the top resource is the last one. Folder packs in an optional packs
 * folder (the client's {@code resourcepacks/}) come after them, in name order.
 */
public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final @Nullable Path packs;
    private @Nullable List<Path> sources;
    private final Map<Path, List<String>> jarEntries = new LinkedHashMap<>();

    public ClasspathResourceManager(String root) {
        this(root, null);
    }

    public ClasspathResourceManager(String root, @Nullable Path packs) {
        this.root = root;
        this.packs = packs;
    }

    /** Forgets the scanned sources, so the next call scans the classpath again. */
    public synchronized void refresh() {
        sources = null;
        jarEntries.clear();
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public synchronized List<Resource> getResourceStack(Identifier id) {
        String rel = root + "/" + id.getNamespace() + "/" + id.getPath();
        List<Resource> out = new ArrayList<>();
        for (Path source : sources()) {
            if (Files.isDirectory(source)) {
                Path file = source.resolve(rel);
                if (Files.isRegularFile(file)) out.add(fileResource(source, file));
            } else if (entries(source).contains(rel)) {
                out.add(jarResource(source, rel));
            }
        }
        return out;
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        listResourceStacks(folder, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public synchronized Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
        String prefix = root + "/";
        Map<Identifier, List<Resource>> out = new TreeMap<>();
        for (Path source : sources()) {
            if (Files.isDirectory(source)) {
                Path base = source.resolve(root);
                if (!Files.isDirectory(base)) continue;
                try (Stream<Path> walk = Files.walk(base)) {
                    for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        String rel = prefix + base.relativize(file).toString().replace('\\', '/');
                        Identifier id = idOf(rel, folder);
                        if (id != null && filter.test(id)) {
                            out.computeIfAbsent(id, k -> new ArrayList<>()).add(fileResource(source, file));
                        }
                    }
                } catch (IOException | UncheckedIOException e) {
                    // unreadable folder: skip it
                }
            } else {
                for (String rel : entries(source)) {
                    Identifier id = idOf(rel, folder);
                    if (id != null && filter.test(id)) {
                        out.computeIfAbsent(id, k -> new ArrayList<>()).add(jarResource(source, rel));
                    }
                }
            }
        }
        return out;
    }

    /** The id of {@code <root>/<ns>/<folder>/...}, or null when the path is elsewhere or not a valid id. */
    private @Nullable Identifier idOf(String rel, String folder) {
        String prefix = root + "/";
        if (!rel.startsWith(prefix)) return null;
        String rest = rel.substring(prefix.length());
        int slash = rest.indexOf('/');
        if (slash <= 0) return null;
        String ns = rest.substring(0, slash);
        String path = rest.substring(slash + 1);
        if (!folder.isEmpty() && !path.startsWith(folder + "/")) return null;
        return Identifier.tryBuild(ns, path);
    }

    private static Resource fileResource(Path source, Path file) {
        return new Resource(source.toString(), () -> Files.newInputStream(file));
    }

    private static Resource jarResource(Path jar, String entry) {
        return new Resource(jar.getFileName().toString(), () -> {
            ZipFile zip = new ZipFile(jar.toFile());
            ZipEntry e = zip.getEntry(entry);
            if (e == null) {
                zip.close();
                throw new IOException("Missing " + entry + " in " + jar);
            }
            InputStream in = zip.getInputStream(e);
            return new java.io.FilterInputStream(in) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        zip.close();
                    }
                }
            };
        });
    }

    private List<String> entries(Path jar) {
        return jarEntries.computeIfAbsent(jar, j -> {
            List<String> names = new ArrayList<>();
            String prefix = root + "/";
            try (ZipFile zip = new ZipFile(j.toFile())) {
                Enumeration<? extends ZipEntry> all = zip.entries();
                while (all.hasMoreElements()) {
                    ZipEntry e = all.nextElement();
                    if (!e.isDirectory() && e.getName().startsWith(prefix)) names.add(e.getName());
                }
            } catch (IOException e) {
                // not a readable jar: nothing in it
            }
            return names;
        });
    }

    /** Folders and jars on the classpath, in order, plus any the class loader knows that hold the root. */
    private List<Path> sources() {
        if (sources != null) return sources;
        Set<Path> found = new LinkedHashSet<>();
        String cp = System.getProperty("java.class.path", "");
        for (String entry : cp.split(java.io.File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            addSource(found, Paths.get(entry), true);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ClasspathResourceManager.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(root);
            while (urls.hasMoreElements()) {
                Path p = sourceOf(urls.nextElement());
                if (p != null) addSource(found, p, false);
            }
        } catch (IOException e) {
            // keep what the class path gave
        }
        if (packs != null && Files.isDirectory(packs)) {
            try (Stream<Path> list = Files.list(packs)) {
                list.filter(Files::isDirectory).sorted().forEach(p -> addSource(found, p, false));
            } catch (IOException e) {
                // no packs
            }
        }
        sources = new ArrayList<>(found);
        return sources;
    }

    private void addSource(Set<Path> found, Path p, boolean followManifest) {
        Path abs = p.toAbsolutePath().normalize();
        if (!Files.exists(abs) || !found.add(abs)) return;
        if (followManifest && Files.isRegularFile(abs)) {
            // a manifest-only jar (as test runners use) names the real class path in its manifest
            try (JarFile jar = new JarFile(abs.toFile())) {
                Manifest mf = jar.getManifest();
                String more = mf == null ? null : mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                if (more != null) {
                    URI base = abs.getParent().toUri();
                    for (String item : more.trim().split("\\s+")) {
                        if (item.isEmpty()) continue;
                        try {
                            addSource(found, Paths.get(base.resolve(item)), false);
                        } catch (IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
                            // not a local file
                        }
                    }
                }
            } catch (IOException e) {
                // not a jar
            }
        }
    }

    /** The folder or jar a class-loader URL for the root folder comes from. */
    private @Nullable Path sourceOf(URL url) {
        try {
            if ("file".equals(url.getProtocol())) {
                return Paths.get(url.toURI()).getParent();
            }
            if ("jar".equals(url.getProtocol())) {
                String spec = url.getPath();
                int bang = spec.indexOf("!/");
                if (bang > 0) return Paths.get(new URI(spec.substring(0, bang)));
            }
        } catch (URISyntaxException | IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
            // not a local file
        }
        return null;
    }
}
