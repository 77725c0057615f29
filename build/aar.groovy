// Runs in generate-sources (gmavenplus, dependency resolution = test).
// 1. unpack every resolved AAR (compile, runtime and test scope) into target/aars/<groupId>_<artifactId>
// 2. point each AAR artifact at its classes.jar and mark it "added to classpath",
//    so kotlinc/javac/surefire see the classes (libs/*.jar inside an AAR are added as extra artifacts)
// 3. drop from AAR res what the API-29 framework-res.apk cannot compile (android: attrs newer than API 29)
// 4. aapt package: R.java for the app package and for every AAR package (--extra-packages), + resources APK
// 5. patch R.java for fields that library bytecode expects but that step 3 removed
// 6. write target/test-classes/com/android/tools/test_config.properties for Robolectric
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def log = log
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def frameworkRes = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
def aaptExe = project.properties['android.aapt'] ?: 'aapt'

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    int rc = p.waitFor()
    [rc, out]
}

// ---- attrs known to the framework we compile against (API 29) ----
def (rc0, dump) = run([aaptExe, 'dump', 'resources', frameworkRes])
if (rc0 != 0) throw new IllegalStateException("aapt dump of $frameworkRes failed:\n$dump")
Set<String> frameworkAttrs = new HashSet<>()
dump.eachLine { l ->
    def m = (l =~ /spec resource 0x[0-9a-f]+ android:attr\/([A-Za-z0-9_]+):/)
    if (m.find()) frameworkAttrs << m.group(1)
}
log.info("framework-res: ${frameworkAttrs.size()} android attrs")

// ---- unpack AARs ----
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'

def aars = []   // [pkg, dir]
def extraArtifacts = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, '.unpacked-' + a.version)
    if (!stamp.exists()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                def f = new File(dir, e.name)
                if (e.isDirectory()) { f.mkdirs(); return }
                f.parentFile.mkdirs()
                f.withOutputStream { os -> os << z.getInputStream(e) }
            }
        }
        stamp.text = a.file.path
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {       // resource-only AARs: give them an empty jar
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        log.warn("AAR ${a} carries libs/${j.name}: adding to classpath")
        def extra = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId + '-libs-' + j.name, a.version, a.scope, 'jar', null, jarHandler)
        extra.file = j
        extraArtifacts << extra
    }
    if (new File(dir, 'jni').exists()) log.warn("AAR ${a} carries native code in jni/ (ignored on the JVM)")
    aars << [pkg: pkg, dir: dir, artifact: a, main: a.scope != 'test']
}
project.artifacts.addAll(extraArtifacts)

// ---- filter too-new framework attributes out of AAR res ----
Set<String> removed = new TreeSet<>()
Set<String> removedStyleableAttrs = new TreeSet<>()
aars.each { aar ->
    def res = new File(aar.dir, 'res')
    if (!res.exists()) return
    res.eachDirRecurse { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            def txt = f.text
            // aapt (v1) does not know the aapt2 shorthand <id name="x"/>
            def txt2 = txt.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
            if (txt2 != txt) { f.text = txt2; txt = txt2 }
            // <attr name="android:X"/>, <attr name="android:X">..</attr>, <item name="android:X">..</item>, <item .../>
            def pat = ~/(?s)<(attr|item) name="android:([A-Za-z0-9_]+)"[^>]*?(?:\/>|>.*?<\/\1>)/
            def filtered = txt.replaceAll(pat) { all, tag, name ->
                if (frameworkAttrs.contains(name)) return all
                removed << "${aar.pkg}:${d.name}/${f.name}: <${tag}> android:${name}"
                if (tag == 'attr') removedStyleableAttrs << name
                ''
            }
            if (filtered != txt) f.text = filtered
        }
    }
}
// the filter runs on the unpacked tree once; remember what it removed across incremental builds
def removedFile = new File(aarRoot, 'removed-framework-attrs.txt')
if (removed) {
    def prev = removedFile.exists() ? removedFile.readLines() as Set : [] as Set
    removedFile.text = (prev + removed.collect { it.toString() } + removedStyleableAttrs.collect { 'STYLEABLE ' + it }).sort().join('\n') + '\n'
}
if (removedFile.exists()) removedFile.readLines().each { l ->
    if (l.startsWith('STYLEABLE ')) removedStyleableAttrs << l.substring(10) else log.info("removed too-new framework attr: $l")
}

// ---- aapt ----
def genR = new File(target, 'generated-sources/r')
genR.deleteDir(); genR.mkdirs()
def apk = new File(target, 'resources.ap_')
def androidMain = new File(project.properties['android.main.dir'])
def manifest = new File(androidMain, 'AndroidManifest.xml')
def cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest.path, '-I', frameworkRes, '-J', genR.path, '-F', apk.path]
def appRes = new File(androidMain, 'res')
if (appRes.exists()) cmd += ['-S', appRes.path]
def mainAars = aars.findAll { it.main }   // test-scope AARs (androidx.test:monitor ...) only go on the classpath
mainAars.each { if (new File(it.dir, 'res').exists()) cmd += ['-S', new File(it.dir, 'res').path] }
def extraPkgs = mainAars.collect { it.pkg }.unique()
cmd += ['--extra-packages', extraPkgs.join(':')]
log.info('aapt command: ' + cmd.join(' '))
def (rc, out) = run(cmd)
if (out.trim()) log.info(out)
if (rc != 0) throw new IllegalStateException("aapt failed (rc=$rc)")
// Library bytecode (e.g. androidx.core ColorStateListInflaterCompat) reads R.styleable.<S>_android_<attr>
// for the attrs removed above -> NoSuchFieldError. Alias each to the app-namespace twin <S>_<attr>
// (same semantics: android:lStar cannot be set in resources compiled against API 29 anyway).
int patched = 0
genR.eachFileRecurse { f ->
    if (f.name != 'R.java') return
    def txt = f.text
    def orig = txt
    removedStyleableAttrs.each { attr ->
        txt = txt.replaceAll(/( *)public static final int (\w+)_${attr} = (\d+);/) { all, ind, s, idx ->
            def alias = "${s}_android_${attr}"
            if (orig.contains(" ${alias} =")) return all
            patched++
            "${all}\n${ind}public static final int ${alias} = ${idx}; // alias added by build/aar.groovy"
        }
    }
    if (txt != orig) f.text = txt
}
log.info("R.java: added ${patched} alias field(s) for removed attrs ${removedStyleableAttrs}")
project.addCompileSourceRoot(genR.path)

// ---- test_config.properties for Robolectric (binary resources) ----
def cfgDir = new File(project.build.testOutputDirectory, 'com/android/tools')
cfgDir.mkdirs()
def appPkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
new File(cfgDir, 'test_config.properties').text = """\
android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPkg}
"""
log.info("AARs: ${aars.size()}, R packages: ${extraPkgs.size() + 1}")
