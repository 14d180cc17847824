/*
 * Marks an alert use case that is bound to a lifecycle.
 */
package com.belronia.libs.recover.common.alert

interface BoundAlertUseCase : AlertUseCase
