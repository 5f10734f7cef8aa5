// Stand-in for the Expo modules runtime's Promise: the host hands it to a function and settles the
// JavaScript call with the value the function resolves. The module calls only resolve.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
}
