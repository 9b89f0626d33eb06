// Maven puts no AAR on a class path: swap every resolved AAR for its classes.jar, fetch the AARs that androidx POMs
// name without <type>aar</type> (managed as system scope in the pom), and keep one version of each artifact.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'
def root = new File(project.build.directory, 'aars')

def fetch = { a, String ext ->
    try {
        def request = new ArtifactRequest(new DefaultArtifact(a.groupId, a.artifactId, ext, a.version), project.remoteProjectRepositories, null)
        system.resolveArtifact(session.repositorySession, request).artifact.file
    } catch (Exception ignored) {
        null
    }
}

def unpack = { File aar, File dir ->
    if (new File(dir, '.done').exists()) return
    dir.mkdirs()
    new ZipFile(aar).withCloseable { zip ->
        zip.entries().each { entry ->
            if (entry.directory) return
            def target = new File(dir, entry.name)
            target.parentFile.mkdirs()
            target.withOutputStream { out -> out << zip.getInputStream(entry) }
        }
    }
    new File(dir, '.done').text = ''
}

def kept = new LinkedHashMap<String, Object>()
project.artifacts.each { a ->
    File file = a.file
    if (a.scope == 'system') {
        file = fetch(a, 'aar') ?: fetch(a, 'jar')
        if (file == null) return
        a.scope = 'compile'
    }
    if (a.scope == 'runtime') a.scope = 'compile'
    if (file.name.endsWith('.aar')) {
        def dir = new File(root, "${a.groupId}/${a.artifactId}-${a.version}")
        unpack(file, dir)
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) return
        file = classes
        a.artifactHandler = jarHandler
    }
    a.file = file
    def key = "${a.groupId}:${a.artifactId}".toString()
    def previous = kept[key]
    if (previous == null || new ComparableVersion(a.version) > new ComparableVersion(previous.version)) kept[key] = a
}
project.setResolvedArtifacts(new LinkedHashSet(kept.values()))
project.properties['aar.dirs'] = kept.values().findAll { it.file.path.startsWith(root.path) }.collect { it.file.parentFile.path }.join(File.pathSeparator)
