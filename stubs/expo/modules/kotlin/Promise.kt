// Stand-in for the Expo modules runtime's Promise. The module names the type but calls no member.
package expo.modules.kotlin

interface Promise
