// Stand-in for expo-file-system's FileSystemPath, which filesystem/paths/PathResult.kt holds.
// No member of it is called.
package expo.modules.filesystem

open class FileSystemPath
