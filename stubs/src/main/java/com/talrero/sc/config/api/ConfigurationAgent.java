/*
 * Stand-in for the maker's shared library (com.talrero.sc), which no registry serves.
 * Reads and watches the configuration files under the directory named by the system property
 * com.talrero.sc.config.configRoot.
 */
package com.talrero.sc.config.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConfigurationAgent {

	public static final String CONFIG_ROOT = "com.talrero.sc.config.configRoot";

	static final ConfigurationAgent INSTANCE = new ConfigurationAgent();

	final Map<ConfigurationListener, WatchService> watchers = new ConcurrentHashMap<>();

	public static ConfigurationAgent getInstance() {
		return INSTANCE;
	}

	Path root() {
		return Paths.get(System.getProperty(CONFIG_ROOT)).toAbsolutePath();
	}

	/** The absolute names of the files under root/dir, in all its subdirectories if recursive. */
	public List<String> listFiles(String dir, boolean recursive) throws IOException {
		try (Stream<Path> files = Files.walk(root().resolve(dir), recursive ? Integer.MAX_VALUE : 1)) {
			return files.filter(Files::isRegularFile).map(Path::toString).sorted().collect(Collectors.toList());
		}
	}

	/** The bytes of the file at path, relative to the root. */
	public byte[] read(String path) throws IOException {
		return Files.readAllBytes(root().resolve(path));
	}

	/**
	 * Hands each file created, modified or deleted in root/dir or any of its subdirectories to the
	 * listener, until stopListening.
	 */
	public void startListening(String dir, ConfigurationListener listener) {
		final Path root = root();
		final WatchService watcher;
		final Map<WatchKey, Path> dirs = new ConcurrentHashMap<>();
		try {
			watcher = root.getFileSystem().newWatchService();
			register(watcher, root.resolve(dir), dirs);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		watchers.put(listener, watcher);

		Thread thread = new Thread(() -> {
			try {
				while (true) {
					WatchKey key = watcher.take();
					for (WatchEvent<?> event : key.pollEvents()) {
						if (event.kind() == StandardWatchEventKinds.OVERFLOW) continue;
						Path file = dirs.get(key).resolve((Path) event.context());
						if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(file)) {
							// A new subdirectory: watch it, and hand on the files it got before that.
							try {
								for (Path created : register(watcher, file, dirs))
									handOn(listener, root, created, ConfigurationListener.EventType.CREATED);
							} catch (IOException | UncheckedIOException e) {
								// gone again before it could be watched
							}
							continue;
						}
						handOn(listener, root, file,
							event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? ConfigurationListener.EventType.CREATED :
							event.kind() == StandardWatchEventKinds.ENTRY_MODIFY ? ConfigurationListener.EventType.MODIFIED :
							ConfigurationListener.EventType.DELETED);
					}
					if (!key.reset()) dirs.remove(key);
				}
			} catch (ClosedWatchServiceException | InterruptedException e) {
				// stopped
			}
		}, "config-watch-" + dir);
		thread.setDaemon(true);
		thread.start();
	}

	/** Watches dir and every directory below it; returns the regular files found there. */
	static List<Path> register(WatchService watcher, Path dir, Map<WatchKey, Path> dirs) throws IOException {
		try (Stream<Path> tree = Files.walk(dir)) {
			List<Path> files = new ArrayList<>();
			for (Path path : (Iterable<Path>) tree::iterator) {
				if (Files.isDirectory(path)) dirs.put(path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE), path);
				else if (Files.isRegularFile(path)) files.add(path);
			}
			return files;
		}
	}

	/** Hands the listener one event of the file, with its path relative to the root. */
	static void handOn(ConfigurationListener listener, Path root, Path file, ConfigurationListener.EventType type) {
		String path = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
		byte[] content = null;
		if (type != ConfigurationListener.EventType.DELETED) {
			if (!Files.isRegularFile(file)) return;
			try {
				content = Files.readAllBytes(file);
			} catch (IOException e) {
				return; // gone again before it could be read
			}
		}
		listener.handleConfigurationEvent(new ConfigurationEvent(path, type, content, null, false));
	}

	/** Ends the watch that startListening began for this listener. */
	public void stopListening(ConfigurationListener listener) {
		WatchService watcher = watchers.remove(listener);
		if (watcher != null) try {
			watcher.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
