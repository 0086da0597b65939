/*
 * Declares no members of its own beyond BaseBizAppService and carries no @Service annotation.
 */
package com.peldevia.common.service;

import com.peldevia.common.service.base.BaseBizAppService;

public class SysUserService extends BaseBizAppService {

}
