/*
 * Finds the classes of one package that carry a given annotation. It lists the .class files in
 * every directory that the context class loader maps the package to, loads each class and keeps
 * those that have the annotation. Subpackages are not searched. A resource that is not a plain
 * directory, such as a package inside a jar, gives no file list and is skipped.
 */
package scanner;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class ControllerScanner {

    /**
     * Recuperer les classes d'un package qui portent une annotation
     * @param packageName le package a parcourir (sans ses sous-packages)
     * @param annotation l'annotation recherchee
     * @return Set<Class<?>>
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Set<Class<?>> getAnnotatedClasses(String packageName, Class<? extends Annotation> annotation) throws IOException, ClassNotFoundException {
        Set<Class<?>> classes = new HashSet<>();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> resources = classLoader.getResources(packageName.replace('.', '/'));
        while (resources.hasMoreElements()) {
            // URL paths encode spaces and some other characters as %XX, so the path is decoded
            // before a File is built from it.
            File directory = new File(URLDecoder.decode(resources.nextElement().getFile(), StandardCharsets.UTF_8));
            File[] files = directory.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.getName().endsWith(".class")) {
                    // Drops the six characters of ".class", so Foo.class in package app gives
                    // app.Foo.
                    String className = packageName + "." + file.getName().substring(0, file.getName().length() - 6);
                    // Passing true runs the static initializers of every class found, including
                    // the classes later dropped for lacking the annotation.
                    Class<?> classe = Class.forName(className, true, classLoader);
                    if (classe.isAnnotationPresent(annotation)) {
                        classes.add(classe);
                    }
                }
            }
        }
        return classes;
    }
}
