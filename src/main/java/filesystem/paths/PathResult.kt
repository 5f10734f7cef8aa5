/*
 * Sealed result that holds either no path or exactly one FileSystemPath.
 */
package filesystem.paths

import expo.modules.filesystem.FileSystemPath

sealed class PathResult {
  object Empty : PathResult()

  class Found(val path: FileSystemPath) : PathResult()
}
