// A declaration for Kotlin alone of kotlinx-coroutines' anonymous class ClassValueCtorCache$cache$1,
// which Kotlin cannot name from the jar. javac never sees it, so no class file is made and the
// jar's real class runs.
package kotlinx.coroutines.internal;

public abstract class ClassValueCtorCache$cache$1 extends ClassValue<Object> {
}
