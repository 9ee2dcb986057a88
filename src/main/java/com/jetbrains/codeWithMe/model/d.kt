package com.jetbrains.codeWithMe.model

// The class UnattendedStatusUtil looks its call sites' bootstrap method up in.
class d
