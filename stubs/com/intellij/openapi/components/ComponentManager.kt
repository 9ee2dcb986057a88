// Stand-in for the IDE platform's service container (the host that loads this plug-in): one instance a service class, made on first use.
package com.intellij.openapi.components

abstract class ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })
}
