// Library R classes are not in classes.jar: Debian's aapt compiles every AAR's res/ into one resource APK for
// Robolectric and writes R for all their packages.
def target = new File(project.build.directory)
def gen = new File(target, 'generated-sources/r')
def resCopies = new File(target, 'aar-res')
def apk = new File(target, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def dirs = (project.properties['aar.dirs'] ?: '').split(File.pathSeparator).findAll { it }.collect { new File(it) }

def packages = []
def resArgs = []
dirs.each { dir ->
    def libraryManifest = new File(dir, 'AndroidManifest.xml')
    if (libraryManifest.exists()) {
        def name = (libraryManifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
        if (name && !packages.contains(name)) packages << name
    }
    def res = new File(dir, 'res')
    if (!res.directory || !res.list()) return
    def copy = new File(resCopies, dir.name)
    if (!copy.exists()) {
        res.eachFileRecurse(groovy.io.FileType.FILES) { file ->
            def copied = new File(copy, res.toPath().relativize(file.toPath()).toString())
            copied.parentFile.mkdirs()
            if (file.name.endsWith('.xml')) {
                copied.text = file.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            } else {
                copied.bytes = file.bytes
            }
        }
    }
    resArgs += ['-S', copy.path]
}

// API 29's framework-res knows no foregroundServiceType "microphone": aapt reads a copy without it.
def aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = manifest.text.replace('android:foregroundServiceType="microphone"', '')

gen.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen.path, '-M', aaptManifest.path,
               '-I', project.properties['framework.res'], '-F', apk.path]
if (packages) command += ['--extra-packages', packages.join(':')]
def appRes = new File(project.basedir, 'src/main/res')
if (appRes.directory) command += ['-S', appRes.path]
command += resArgs
def process = command.execute()
def output = new StringBuilder()
process.waitForProcessOutput(output, output)
if (process.exitValue() != 0) throw new IllegalStateException("aapt failed:\n$output")

// androidx.core reads ColorStateListItem_android_lStar, dropped above: alias it to ColorStateListItem_lStar.
gen.eachFileRecurse { file ->
    if (file.name != 'R.java') return
    def text = file.text
    if (text.contains('ColorStateListItem_lStar') && !text.contains('ColorStateListItem_android_lStar')) {
        file.text = text.replaceFirst(/(public static (?:final )?int ColorStateListItem_lStar\s*=\s*[^;]+;)/,
            '$1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;')
    }
}
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\nandroid_custom_package=com.pelrono\n"
